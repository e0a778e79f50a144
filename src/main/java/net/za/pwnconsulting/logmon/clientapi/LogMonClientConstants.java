/*
 * Holds the client API's version string, which LogMonAPIMain prints.
 */
package net.za.pwnconsulting.logmon.clientapi;

public interface LogMonClientConstants {
    
    public static final String LOGMONCLIENTAPI_VERSION = "1.0.0";

}
