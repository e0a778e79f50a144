/*
 * Runs the CCI client built by LogMonClientAPIFactory against LogMonConnectorStub, which appends
 * every LogMessage it executes to its static RECEIVED list, and checks that list in order. The
 * stub reads logmon.allowed and logmon.unreachable from system properties on each call, so each
 * test sets them just before use. Two helpers come from UDPLogMonClientAPITest, so both clients
 * face the same calls.
 */
package net.za.pwnconsulting.logmon.clientapi;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import net.za.pwnconsulting.logmon.rar.cci.data.client.AlertLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.AuditLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.LogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.QueryServerLogMessage;
import net.za.pwnconsulting.logmon.stubs.LogMonConnectorStub;
import net.za.pwnconsulting.logmon.stubs.LogMonServerStub;

/**
 * The CCI client against the connector stand-in, which stubs/jndi.properties makes the JNDI
 * provider.
 */
public class CCILogMonClientAPITest extends TestCase {

    private static final LogMonOwner OWNER = UDPLogMonClientAPITest.OWNER;

    protected void setUp() {
        // RECEIVED outlives each test, so it is emptied before the next one starts.
        LogMonConnectorStub.RECEIVED.clear();
    }

    protected void tearDown() {
        // System properties are global to the JVM, so a setting left here would change the next
        // test's answers.
        System.getProperties().remove(LogMonServerStub.ALLOWED_SETTING);
        System.getProperties().remove(LogMonConnectorStub.UNREACHABLE_SETTING);
    }

    public void testEachKindReachesConnectorAsItsRecord() {
        UDPLogMonClientAPITest.logEachKind(LogMonClientAPIFactory.getCCILogMonAPI("eis/LogMon", true));
        // Each of the seven calls first sends a query for its kind, then the record itself, giving
        // fourteen entries.
        assertEquals("[Query, Info, Query, Warning, Query, Error, Query, Debug, Query, Performance, Query, Alert, Query, Audit]", recordNames());
        for (int i = 0; i < 7; i++) {
            // Query 2i must ask for the kind letter of record 2i+1: i=4 gives P, the query just
            // before the Performance record at index 9.
            assertEquals("IWEDPAU".substring(i, i + 1), ((QueryServerLogMessage) LogMonConnectorStub.RECEIVED.get(2 * i)).getLogKind());
            LogMessage vRecord = (LogMessage) LogMonConnectorStub.RECEIVED.get(2 * i + 1);
            assertEquals("S/N/C", vRecord.getSystemID() + "/" + vRecord.getNodeID() + "/" + vRecord.getClientID());
            assertNotNull(vRecord.getTimestamp());
        }
        LogMessage vPerformance = (LogMessage) LogMonConnectorStub.RECEIVED.get(9);
        // Counters become name="value{unit}{details}" joined by commas; counters made without
        // details give {}.
        assertEquals("c=\"1{u}{}\",e=\"2{v}{}\"", vPerformance.getMessage());
        assertEquals("", vPerformance.getDetails());
        assertEquals(LogMonClientAPI.ALERT_SYSTEM_WARNING, ((AlertLogMessage) LogMonConnectorStub.RECEIVED.get(11)).getAlertKind());
        assertEquals("u1", ((AuditLogMessage) LogMonConnectorStub.RECEIVED.get(13)).getUser());
    }

    public void testRefusedKindIsNotSentAndAnswerIsReused() {
        System.setProperty(LogMonServerStub.ALLOWED_SETTING, "IWEDPA");
        LogMonClientAPI vAPI = LogMonClientAPIFactory.getCCILogMonAPI("eis/LogMon", true);
        vAPI.logAudit(OWNER, "m", "d", "u1");
        vAPI.logInfo(OWNER, "m", "d");
        vAPI.logInfo(OWNER, "m", "d");
        // Audit (U) is not in IWEDPA, so its query is answered false and no record follows; the
        // first Info queries and sends, the second sends without asking again.
        assertEquals("[Query, Query, Info, Info]", recordNames());
    }

    public void testUnknownNameFailsAtConstruction() {
        try {
            // Only eis/LogMon is bound in the stub's context, so the lookup fails while the
            // factory builds the client, even with alertOnFail false.
            LogMonClientAPIFactory.getCCILogMonAPI("eis/Unknown", false);
            fail("unknown JNDI name accepted");
        } catch (LogMonClientAPIException e) {
        }
    }

    public void testUnreachableConnectorThrowsOnlyWithAlertOnFail() {
        System.setProperty(LogMonConnectorStub.UNREACHABLE_SETTING, "true");
        try {
            LogMonClientAPIFactory.getCCILogMonAPI("eis/LogMon", true).logInfo(OWNER, "m", "d");
            fail("unreachable connector did not throw");
        } catch (LogMonClientAPIException e) {
        }
        // With alertOnFail false the same getConnection failure is swallowed and logInfo returns
        // normally.
        LogMonClientAPIFactory.getCCILogMonAPI("eis/LogMon", false).logInfo(OWNER, "m", "d");
    }

    public void testMissingCountersThrowBeforeSending() {
        UDPLogMonClientAPITest.assertMissingCountersThrow(LogMonClientAPIFactory.getCCILogMonAPI("eis/LogMon", true));
        // One query reaches the connector but no Performance record, for either the null or the
        // empty array.
        assertEquals("[Query]", recordNames());
    }

    /**
     * The short kind of each record the connector took, such as Query for QueryServerLogMessage.
     */
    private static String recordNames() {
        List vNames = new ArrayList();
        for (int i = 0; i < LogMonConnectorStub.RECEIVED.size(); i++) {
            String vName = LogMonConnectorStub.RECEIVED.get(i).getClass().getName();
            // The simple class name minus its suffix: QueryServerLogMessage gives Query,
            // InfoLogMessage gives Info.
            vNames.add(vName.substring(vName.lastIndexOf('.') + 1).replaceFirst("(Server)?LogMessage$", ""));
        }
        return vNames.toString();
    }
}
