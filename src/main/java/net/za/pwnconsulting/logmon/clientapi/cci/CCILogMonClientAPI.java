/*
 * Sends log, alert, audit and performance messages to a LogMon server through a JCA Common Client
 * Interface connection factory found by JNDI name. The constructor resolves that factory once.
 * Each log method then asks canLog whether this owner may send this kind of message. If it may,
 * the method builds the matching message object stamped with the current time and passes it to
 * sendMessage. canLog keeps one LogMonCheck per owner and kind, and refreshes its answer with a
 * query message once five seconds have passed, sending it through the same sendMessage path. The
 * alert-on-fail flag decides whether failures throw LogMonClientAPIException or are turned into a
 * false result.
 */
package net.za.pwnconsulting.logmon.clientapi.cci;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;

import net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI;
import net.za.pwnconsulting.logmon.clientapi.LogMonClientAPIException;
import net.za.pwnconsulting.logmon.clientapi.LogMonOwner;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;
import net.za.pwnconsulting.logmon.rar.cci.LogMonInteractionSpec;
import net.za.pwnconsulting.logmon.rar.cci.data.client.AlertLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.AuditLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.DebugLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.ErrorLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.InfoLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.LogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.PerformanceLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.QueryServerLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.WarningLogMessage;

public class CCILogMonClientAPI implements LogMonClientAPI {

    /**
     * init throws LogMonClientAPIException if the name cannot be resolved, so a constructed
     * instance always holds a non-null factory. With pAlertOnFail false, communication errors make
     * sends return false instead of throwing.
     */
    public CCILogMonClientAPI(String pLogMonDataSource, boolean pAlertOnFail) {
        mAlertOnFail = pAlertOnFail;
        mConnectionFactory = init(pLogMonDataSource);
        mCanLogList = Collections.synchronizedList(new ArrayList());
    }

    /**
     * This and the other log methods drop sendMessage's result, so a failed send with
     * alert-on-fail off goes unnoticed. The letters I, W, E, D, P, A and U key the permission
     * cache, and checkLogMon sends them to the server.
     */
    public void logInfo(LogMonOwner pLogMonOwner, String pMessage, String pDetails) {
        if(canLog(pLogMonOwner, 'I')) {
            sendMessage(new InfoLogMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), pMessage, pDetails, new Timestamp(new Date().getTime())));
        }
    }

    public void logWarning(LogMonOwner pLogMonOwner, String pMessage, String pDetails) {
        if(canLog(pLogMonOwner, 'W')) {
            sendMessage(new WarningLogMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), pMessage, pDetails, new Timestamp(new Date().getTime())));
        }
    }

    public void logError(LogMonOwner pLogMonOwner, String pMessage, String pDetails){
        if(canLog(pLogMonOwner, 'E')) {
            sendMessage(new ErrorLogMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), pMessage, pDetails, new Timestamp(new Date().getTime())));
        }
    }

    public void logDebug(LogMonOwner pLogMonOwner, String pMessage, String pDetails){
        if(canLog(pLogMonOwner, 'D')) {
            sendMessage(new DebugLogMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), pMessage, pDetails, new Timestamp(new Date().getTime())));
        }
    }

    
    /**
     * The encoded counters become the message text and the details are empty. A null or empty
     * array throws, but only after canLog has already passed and possibly queried the server.
     */
    public void logPerformance(LogMonOwner pLogMonOwner, LogMonPerfCounter[] pCounters){
        if(canLog(pLogMonOwner, 'P')) {
            sendMessage(new PerformanceLogMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), encodePerformanceCounters(pCounters), "", new Timestamp(new Date().getTime())));
        }
    }

    /**
     * pAlertKind is passed through unchecked; the ALERT_ constants of LogMonClientAPI give the
     * values 1 to 5.
     */
    public void logAlert(LogMonOwner pLogMonOwner, String pMessage, String pDetails, int pAlertKind){
        if(canLog(pLogMonOwner, 'A')) {
            sendMessage(new AlertLogMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), pMessage, pDetails,new Timestamp(new Date().getTime()), pAlertKind));
        }
    }

    public void logAudit(LogMonOwner pLogMonOwner, String pMessage, String pDetails, String pUser) {
        // Audits use the letter U because A already stands for alerts in the cache.
        if(canLog(pLogMonOwner, 'U')) {
            sendMessage(new AuditLogMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), pMessage, pDetails, new Timestamp(new Date().getTime()), pUser));
        }
    }

    // *******************************************************************************************************
    // ** Implementation
    // *******************************************************************************************************

    private boolean sendMessage(LogMessage pLogMessage) throws LogMonClientAPIException {
        Connection vConnection;
        Interaction vInteraction;
        boolean vRes = false;
        try {
            // A fresh connection and interaction are opened for every message. The nested finally
            // blocks close the interaction before the connection, and release the connection even
            // when execute or the interaction's close fails.
            vConnection = mConnectionFactory.getConnection();
            try {
                vInteraction = vConnection.createInteraction();
                try {
                    // This boolean is the method's result; for a query message it is the server's
                    // answer to whether logging is allowed.
                    vRes = vInteraction.execute(mLogMonInteractionSpec, pLogMessage, null);
                } finally {
                    vInteraction.close();
                }
            } finally {
                vConnection.close();
            }
        } catch (ResourceException e) {
            // Any ResourceException lands here, including one thrown while closing after a
            // successful execute. With mAlertOnFail set, it is rethrown with its linked
            // exception's message and error code folded into the text.
            if(mAlertOnFail) {
                String vMessage =
                    "Error communicating with LogMon: " + 
                    e.getMessage() +
                    ", Linked Exception: " +
                    (e.getLinkedException() == null ? "unspecified" : e.getLinkedException().getMessage()) + 
                    ", Error Code: " +
                    (e.getErrorCode() == null ? "unspecified" : e.getErrorCode());
                throw new LogMonClientAPIException(vMessage, e);
            } 
            return false;
        }
        return vRes;
    }

    /**
     * Joins the counters with commas as name="value{unit}{details}". For example, cpu with 42 and
     * %, plus mem with 512, MB and heap, give cpu="42{%}{}",mem="512{MB}{heap}". The braces
     * delimit the unit and details, which is why LogMonPerfCounter refuses them in details.
     */
    private String encodePerformanceCounters(LogMonPerfCounter[] pCounters) {
        int vLength = pCounters == null ? 0 : pCounters.length;
        if (pCounters == null || vLength == 0) {
            throw new LogMonClientAPIException("pCounters was not specified");
        }
        StringBuffer vMessage = new StringBuffer();
        for (int i = 0; i < vLength; i++) {
            LogMonPerfCounter vCounter = pCounters[i];
            if (i > 0) {
                vMessage.append(',');
            }
            vMessage.
                append(vCounter.getCounterName()).
                append("=").
                append("\"").
                append(vCounter.getCounterValue()).
                append("{").
                append(vCounter.getCounterUnit()).
                append("}").
                append("{").
                    append(vCounter.getCounterDetails()).
                append("}").
                append("\"");
        }
        return vMessage.toString();
    }

    /**
     * Builds an InitialContext from getInitialContextEnvironment and closes it in finally whether
     * or not the lookup succeeds. A null lookup result and any NamingException both become
     * LogMonClientAPIException, so callers handle one exception type.
     */
    private ConnectionFactory init(String pLogMonDatasource) throws LogMonClientAPIException {
        try {
            InitialContext vInitialContext = new InitialContext(getInitialContextEnvironment());
            ConnectionFactory vConnectionFactory;
            try {
                vConnectionFactory = (ConnectionFactory)vInitialContext.lookup(pLogMonDatasource);
            } finally {
                vInitialContext.close();
            }
            if(vConnectionFactory == null) {
                throw new LogMonClientAPIException("Retrieved a null value for the datasource [" + pLogMonDatasource + "]");
            }
            return vConnectionFactory;
        } catch (NamingException e) {
            throw new LogMonClientAPIException(e.getMessage(), e);
        }
    }

    /**
     * An empty table leaves the default JNDI environment in force, and subclasses may override
     * this to supply provider settings. It runs from the constructor via init, so an override
     * executes before the subclass's own fields are initialised and must not rely on them.
     */
    protected Hashtable getInitialContextEnvironment() {
        return new Hashtable();
    }

    // Caches the server's answer per owner and log kind; asks the server again once INTERVAL_TIME has passed.
    private boolean canLog(LogMonOwner pLogMonOwner, char pLogKind) {
        // A new check starts with counter 0 and permission true, so the first call for a new owner
        // and kind always goes to the server.
        LogMonCheck vLMC = new LogMonCheck(pLogMonOwner, pLogKind);
        LogMonCheck vStoredLMC = null;
        
        // indexOf matches through LogMonCheck.equals, which needs the same three IDs and the same
        // kind letter. Entries are only added, one per distinct owner and kind.
        int vStoredLMCIndex = mCanLogList.indexOf(vLMC);
        if(vStoredLMCIndex == -1) {
            mCanLogList.add(vLMC);
            vStoredLMC = vLMC;
        } else {
            vStoredLMC = (LogMonCheck)mCanLogList.get(vStoredLMCIndex);
        }
        
        boolean vCanLog = vStoredLMC.isCanLog();
        long vNow = System.currentTimeMillis();
        // The test is strictly greater than: after a query at 10000 ms, calls up to 15000 reuse
        // the cached answer and the next call queries again. If the query throws, the flag and
        // counter stay unchanged, so the next call retries. If a swallowed error makes the query
        // return false, that false is cached for the interval and suppresses logging.
        if(vNow - vStoredLMC.getCounter() > INTERVAL_TIME) {
            vCanLog = checkLogMon(pLogMonOwner, String.valueOf(pLogKind));
            vStoredLMC.setCanLog(vCanLog);
            vStoredLMC.setCounter(vNow);
        }

        return vCanLog;
    }

    /**
     * The answer is the interaction's boolean, or false on a communication error when
     * alert-on-fail is off.
     */
    private boolean checkLogMon(LogMonOwner pLogMonOwner, String pLogKind) {
        return sendMessage(new QueryServerLogMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), pLogKind));
    }

    /**
     * One spec is shared by every instance and every message, whether a query or a log entry.
     */
    private static final LogMonInteractionSpec mLogMonInteractionSpec = new LogMonInteractionSpec("Data", 0L, 0);

    private ConnectionFactory mConnectionFactory;
    private boolean mAlertOnFail;
    /**
     * Holds LogMonCheck entries that carry the cached answer and the time it was fetched; the list
     * is wrapped so each single list call is synchronized.
     */
    private List mCanLogList;
    
    /**
     * Milliseconds for which a cached canLog answer stays in use.
     */
    private static final long INTERVAL_TIME = 5000L;
    
    /**
     * Owner identity plus a kind letter, used as the cache key in canLog; the inherited
     * constructor still rejects null IDs.
     */
    public static class LogMonCheck extends LogMonOwner {
        private char mLogKind;
        private boolean mCanLog;
        /**
         * Time in milliseconds of the last server query, left at 0 until the first one.
         */
        private long mCounter;
        
        public LogMonCheck(String pSystemID, String pNodeID, String pClientID, char pLogKind) {
            super(pSystemID, pNodeID, pClientID);
            mLogKind = pLogKind;
            mCounter = 0L;
            mCanLog = true;
        }
        
        public LogMonCheck(LogMonOwner pLogMonOwner, char pLogKind) {
            this(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), pLogKind);
        }
        
        public char getLogKind() {
            return mLogKind;
        }
        
        public boolean isCanLog() {
            return mCanLog;
        }

        public long getCounter() {
            return mCounter;
        }

        public void setCounter(long pCounter) {
            mCounter = pCounter;
        }
        
        public void setCanLog(boolean pCanLog) {
            mCanLog = pCanLog;
        }

        /**
         * XOR with the char promoted to int keeps checks that are equal on equal hashes, since
         * equals also requires the same kind.
         */
        public int hashCode() {
            return super.hashCode() ^ mLogKind;
        }
        
        /**
         * Requires the owner IDs, the type and the kind letter all to match, so from this side a
         * plain LogMonOwner never equals a check.
         */
        public boolean equals(Object pObject) {
            return super.equals(pObject) && pObject instanceof LogMonCheck && 
            ((LogMonCheck)pObject).getLogKind() == getLogKind();
        }
    }
}
