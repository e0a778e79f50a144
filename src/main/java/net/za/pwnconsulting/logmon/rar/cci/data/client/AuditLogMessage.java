/*
 * An audit record: the shared LogMessage fields plus a user, stored as given; the connector stub
 * prints it labelled user= after the timestamp.
 */
package net.za.pwnconsulting.logmon.rar.cci.data.client;

import java.sql.Timestamp;

public class AuditLogMessage extends LogMessage {
    private String mUser;

    public AuditLogMessage(String pSystemID, String pNodeID, String pClientID, String pMessage, String pDetails, Timestamp pTimestamp, String pUser) {
        super(pSystemID, pNodeID, pClientID, pMessage, pDetails, pTimestamp);
        mUser = pUser;
    }

    public String getUser() {
        return mUser;
    }
}
