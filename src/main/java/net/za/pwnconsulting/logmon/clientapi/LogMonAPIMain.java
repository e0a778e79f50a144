package net.za.pwnconsulting.logmon.clientapi;

public class LogMonAPIMain {
    /**
     * Prints only the version banner; it sends nothing to any server.
     */
    public static void main(String[] args) {
        System.out.println("LogMonClientAPI v" + LogMonClientConstants.LOGMONCLIENTAPI_VERSION + ". Copyright (c) 2006 Example Software.");
    }
}
