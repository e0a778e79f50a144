/*
 * Base of every LogMon CCI record: the owner ids, message, details and timestamp are set once by a
 * subclass constructor and only read afterwards, while the Record name and short description stay
 * null until their setters run.
 */
package net.za.pwnconsulting.logmon.rar.cci.data.client;

import java.sql.Timestamp;

import javax.resource.cci.Record;

/**
 * A log record as the LogMon connector takes it: the owner ids, message, details and timestamp
 * that every kind shares. Each subclass is one kind and adds only what differs.
 */
public abstract class LogMessage implements Record {
    private String mRecordName;
    private String mRecordShortDescription;
    private String mSystemID;
    private String mNodeID;
    private String mClientID;
    private String mMessage;
    private String mDetails;
    private Timestamp mTimestamp;

    /**
     * Values are stored as given, without checks; QueryServerLogMessage passes null for message,
     * details and timestamp, so those getters can return null.
     */
    protected LogMessage(String pSystemID, String pNodeID, String pClientID, String pMessage, String pDetails, Timestamp pTimestamp) {
        mSystemID = pSystemID;
        mNodeID = pNodeID;
        mClientID = pClientID;
        mMessage = pMessage;
        mDetails = pDetails;
        mTimestamp = pTimestamp;
    }

    public String getSystemID() {
        return mSystemID;
    }

    public String getNodeID() {
        return mNodeID;
    }

    public String getClientID() {
        return mClientID;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDetails() {
        return mDetails;
    }

    public Timestamp getTimestamp() {
        return mTimestamp;
    }

    public String getRecordName() {
        return mRecordName;
    }

    public void setRecordName(String pRecordName) {
        mRecordName = pRecordName;
    }

    public String getRecordShortDescription() {
        return mRecordShortDescription;
    }

    public void setRecordShortDescription(String pRecordShortDescription) {
        mRecordShortDescription = pRecordShortDescription;
    }

    /**
     * Record extends Cloneable, so Object.clone succeeds and copies field references; the
     * Timestamp object ends up shared by the copy and the original.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
