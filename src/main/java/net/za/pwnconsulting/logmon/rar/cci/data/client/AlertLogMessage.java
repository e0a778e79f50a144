/*
 * An alert record: the shared LogMessage fields plus an alert kind, stored unchecked; the
 * connector stub prints it as alertKind= and the CCI test compares it with the client's constant.
 */
package net.za.pwnconsulting.logmon.rar.cci.data.client;

import java.sql.Timestamp;

public class AlertLogMessage extends LogMessage {
    private int mAlertKind;

    /**
     * pAlertKind takes one of the LogMonClientAPI ALERT_ constants, 1 to 5.
     */
    public AlertLogMessage(String pSystemID, String pNodeID, String pClientID, String pMessage, String pDetails, Timestamp pTimestamp, int pAlertKind) {
        super(pSystemID, pNodeID, pClientID, pMessage, pDetails, pTimestamp);
        mAlertKind = pAlertKind;
    }

    public int getAlertKind() {
        return mAlertKind;
    }
}
