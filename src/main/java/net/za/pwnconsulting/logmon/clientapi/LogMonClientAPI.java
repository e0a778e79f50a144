/*
 * Defines how callers send messages to a LogMon server on behalf of an owner, which names a
 * system, a node and a client. There is one method per message kind. Alerts also carry one of the
 * ALERT_ kind numbers below, and audits carry a user name. Performance entries carry an array of
 * counters instead of a message text.
 */
package net.za.pwnconsulting.logmon.clientapi;

public interface LogMonClientAPI {
    
    public abstract void logInfo(LogMonOwner pLogMonOwner, String pMessage, String pDetails);
    public abstract void logWarning(LogMonOwner pLogMonOwner, String pMessage, String pDetails);
    public abstract void logError(LogMonOwner pLogMonOwner, String pMessage, String pDetails);
    public abstract void logDebug(LogMonOwner pLogMonOwner, String pMessage, String pDetails);
    public abstract void logPerformance(LogMonOwner pLogMonOwner, LogMonPerfCounter[] pCounters);
    public abstract void logAlert(LogMonOwner pLogMonOwner, String pMessage, String pDetails, int pAlertKind);
    public abstract void logAudit(LogMonOwner pLogMonOwner, String pMessage, String pDetails, String pUser);

    // AlertKinds
    public static final int ALERT_FATAL_SYSTEM_ERROR = 1;
    public static final int ALERT_SYSTEM_ERROR = 2;
    public static final int ALERT_SYSTEM_WARNING = 3;
    public static final int ALERT_SYSTEM_INFO = 4;
    public static final int ALERT_OTHER = 5;

}
