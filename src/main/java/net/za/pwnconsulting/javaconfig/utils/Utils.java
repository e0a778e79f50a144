package net.za.pwnconsulting.javaconfig.utils;

public class Utils {

    /**
     * Makes a string safe to use: null gives an empty string, anything else is trimmed, which
     * also drops the NUL bytes that pad a received buffer.
     */
    public static String makeProperString(String pString) {
        return pString == null ? "" : pString.trim();
    }

}
