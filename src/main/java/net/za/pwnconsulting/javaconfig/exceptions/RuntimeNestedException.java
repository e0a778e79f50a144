package net.za.pwnconsulting.javaconfig.exceptions;

/**
 * Unchecked exception that carries the exception it was raised for as its root cause.
 */
public class RuntimeNestedException extends RuntimeException {

    public RuntimeNestedException(String pMessage) {
        super(pMessage);
    }

    public RuntimeNestedException(String pMessage, Throwable pRootCause) {
        super(pMessage, pRootCause);
    }

}
