/*
 * Unchecked exception that the client API raises for rejected arguments and for lookup or
 * communication failures, optionally wrapping the cause.
 */
package net.za.pwnconsulting.logmon.clientapi;

import net.za.pwnconsulting.javaconfig.exceptions.RuntimeNestedException;

public class LogMonClientAPIException extends RuntimeNestedException {

    public LogMonClientAPIException(String pMessage) {
        super(pMessage);
    }

    public LogMonClientAPIException(String pMessage, Throwable pRootCause) {
        super(pMessage, pRootCause);
    }

}
