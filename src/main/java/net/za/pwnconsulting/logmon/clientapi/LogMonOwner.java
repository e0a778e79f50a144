/*
 * Immutable identity of a log source, made of system, node and client IDs, which every
 * LogMonClientAPI method takes. The constructor rejects any null ID, so the accessors, hashCode
 * and equals never meet a null field.
 */
package net.za.pwnconsulting.logmon.clientapi;

public class LogMonOwner {
    private String mSystemID;
    private String mNodeID;
    private String mClientID;

    public LogMonOwner(String pSystemID, String pNodeID, String pClientID) {
        if (pSystemID == null || pNodeID == null || pClientID == null) {
            throw new LogMonClientAPIException("None of the parameters may be null");
        }
        mSystemID = pSystemID;
        mNodeID = pNodeID;
        mClientID = pClientID;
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

    /**
     * XOR of the three ID hashes, so owners that are equal under equals always hash alike; IDs
     * swapped between fields also give the same hash.
     */
    public int hashCode() {
        return getSystemID().hashCode() ^ getNodeID().hashCode() ^ getClientID().hashCode();
    }

    /**
     * Compares all three IDs with String.equals, so the comparison is case sensitive and needs an
     * exact match.
     */
    public boolean equals(Object pObject) {
        if (pObject == null) {
            return false;
        }
        if (!(pObject instanceof LogMonOwner)) {
            return false;
        }
        LogMonOwner vLMO = (LogMonOwner) pObject;
        return vLMO.getSystemID().equals(getSystemID()) &&
               vLMO.getNodeID().equals(getNodeID()) &&
               vLMO.getClientID().equals(getClientID());
    }

}
