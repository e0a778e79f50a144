/*
 * An error record: nothing beyond the shared LogMessage fields, so the class itself carries the
 * kind.
 */
package net.za.pwnconsulting.logmon.rar.cci.data.client;

import java.sql.Timestamp;

public class ErrorLogMessage extends LogMessage {

    public ErrorLogMessage(String pSystemID, String pNodeID, String pClientID, String pMessage, String pDetails, Timestamp pTimestamp) {
        super(pSystemID, pNodeID, pClientID, pMessage, pDetails, pTimestamp);
    }
}
