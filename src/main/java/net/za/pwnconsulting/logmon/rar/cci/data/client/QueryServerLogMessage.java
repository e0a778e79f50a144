package net.za.pwnconsulting.logmon.rar.cci.data.client;

/**
 * Asks the server whether the owner may log the given kind (I, W, E, D, P, A or U); the
 * interaction's result is the answer. It carries no message, details or timestamp.
 */
public class QueryServerLogMessage extends LogMessage {
    private String mLogKind;

    public QueryServerLogMessage(String pSystemID, String pNodeID, String pClientID, String pLogKind) {
        super(pSystemID, pNodeID, pClientID, null, null, null);
        mLogKind = pLogKind;
    }

    public String getLogKind() {
        return mLogKind;
    }
}
