/*
 * Exercises the UDP client end to end: LogMonServerStub answers loggability checks and collects
 * log records, and two tests play the server by hand with a bare DatagramSocket to control replies
 * and their timing. Records travel as comma-separated hex fields, checks as one hex string ending
 * in a braced cookie that the answer must echo. logEachKind and assertMissingCountersThrow are
 * package-level so CCILogMonClientAPITest makes the same calls.
 */
package net.za.pwnconsulting.logmon.clientapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import net.za.pwnconsulting.javaconfig.utils.StringUtils;
import net.za.pwnconsulting.logmon.stubs.LogMonServerStub;

/**
 * The banner, the manual check and the UDP client, against the LogMon server stand-in.
 */
public class UDPLogMonClientAPITest extends TestCase {

    /**
     * Its three parts, hex-encoded, lead every expected UDP record, and appear as S/N/C in the CCI
     * records.
     */
    static final LogMonOwner OWNER = new LogMonOwner("S", "N", "C");

    public void testBannerPrintsVersion() {
        // System.out is swapped for a buffer and restored in finally, so a failing main cannot
        // leave later output captured.
        PrintStream vOut = System.out;
        ByteArrayOutputStream vBuffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(vBuffer, true));
        try {
            LogMonAPIMain.main(new String[0]);
        } finally {
            System.setOut(vOut);
        }
        assertEquals("LogMonClientAPI v1.0.0. Copyright (c) 2006 Example Software.", vBuffer.toString().trim());
    }

    public void testManualCheckSendsAlertKindsOneToFive() throws Exception {
        // Fixed port 19099, because LogMonClientAPIFactory.main gets only a host and must reach
        // the stub on the factory's default port.
        LogMonServerStub vStub = startStub(19099);
        try {
            LogMonClientAPIFactory.main(new String[] {"localhost"});
            List vRecords = vStub.waitForRecords(5);
            assertEquals(5, vRecords.size());
            for (int i = 0; i < 5; i++) {
                String[] vFields = ((String) vRecords.get(i)).split(",");
                assertEquals("41", vFields[3]);
                // Field 7 is the alert kind as one hex-encoded digit, 3x as in the timestamp: i=0
                // expects 31 for kind 1, i=4 expects 35 for kind 5.
                assertEquals("3" + (i + 1), vFields[7]);
            }
        } finally {
            vStub.close();
        }
    }

    public void testEachKindArrivesAsHexFieldsInOrder() throws Exception {
        LogMonServerStub vStub = startStub(19099);
        try {
            // The no-argument client must reach the stub on 19099 for any record to arrive.
            logEachKind(LogMonClientAPIFactory.getUDPLogMonAPI());
            // The performance record has an empty details field, so two commas meet; the alert and
            // audit records carry an eighth field after the timestamp.
            String[] vExpected = {
                "53,4E,43,49,6D,64,T", "53,4E,43,57,6D,64,T", "53,4E,43,45,6D,64,T", "53,4E,43,44,6D,64,T",
                "53,4E,43,50,633D22317B757D7B7D222C653D22327B767D7B7D22,,T", "53,4E,43,41,6D,64,T,33", "53,4E,43,55,6D,64,T,7531"};
            // waitForRecords counts only log records, not checks, and gives up after 5 seconds, so
            // a short list fails the size check instead of hanging.
            List vRecords = vStub.waitForRecords(vExpected.length);
            assertEquals(vExpected.length, vRecords.size());
            // The regex swaps the 17 digit pairs for T and keeps what followed: ...,64,<34 hex
            // chars>,33 becomes ...,64,T,33, and at the end of a record $2 is empty.
            for (int i = 0; i < vExpected.length; i++) {
                // The timestamp is yyyyMMddHHmmssSSS: 17 digits, each hex encoded as 3x.
                assertEquals(vExpected[i], ((String) vRecords.get(i)).replaceFirst(",(3[0-9]){17}(,|$)", ",T$2"));
            }
        } finally {
            vStub.close();
        }
    }

    public void testLoggabilityIsAskedOncePerFiveSecondsAndObeyed() throws Exception {
        LogMonServerStub vStub = startStub(0);
        System.setProperty(LogMonServerStub.ALLOWED_SETTING, "IWEDPA");
        try {
            LogMonClientAPI vAPI = LogMonClientAPIFactory.getUDPLogMonAPI("localhost", vStub.getPort());
            vAPI.logAudit(OWNER, "m", "d", "u1");
            vAPI.logInfo(OWNER, "m", "d");
            vAPI.logInfo(OWNER, "m", "d");
            // One check for U, refused, and one for the first I; the second logInfo reuses that
            // answer instead of asking again.
            assertEquals(2, vStub.getCheckCount());
            // Only the two info records arrive; the refused audit was never sent.
            assertInfoRecords(vStub, 2);
        } finally {
            System.getProperties().remove(LogMonServerStub.ALLOWED_SETTING);
            vStub.close();
        }
    }

    public void testWrongCookieOrNoReplyThrows() throws Exception {
        final DatagramSocket vServer = new DatagramSocket();
        // A one-element array lets the anonymous thread hand back the received command, or the
        // IOException text if receiving failed.
        final String[] vCommand = new String[1];
        Thread vReplier = new Thread() {
            public void run() {
                try {
                    DatagramPacket vPacket = new DatagramPacket(new byte[2048], 2048);
                    vServer.receive(vPacket);
                    vCommand[0] = new String(vPacket.getData(), 0, vPacket.getLength());
                    // An answer whose cookie differs from the client's; logInfo must throw on it.
                    byte[] vAnswer = "545255457B587D".getBytes(); // TRUE{X}
                    vServer.send(new DatagramPacket(vAnswer, vAnswer.length, vPacket.getSocketAddress()));
                } catch (IOException e) {
                    vCommand[0] = e.toString();
                }
            }
        };
        vReplier.start();
        try {
            LogMonClientAPI vAPI = LogMonClientAPIFactory.getUDPLogMonAPI("localhost", vServer.getLocalPort());
            assertThrows(vAPI);
            vReplier.join();
            // CHECK LOGGABILITY=S,N,C,I{
            assertTrue(vCommand[0], vCommand[0].startsWith("434845434B204C4F47474142494C4954593D532C4E2C432C497B"));

            // The replier has finished, so this check gets no answer; the client must wait out its
            // reply timeout, about 3 seconds given the bounds, and throw rather than reuse the
            // failed check.
            long vStart = System.currentTimeMillis();
            assertThrows(vAPI);
            long vWaited = System.currentTimeMillis() - vStart;
            assertTrue("waited " + vWaited + " ms", vWaited >= 2900 && vWaited < 4500);
        } finally {
            vServer.close();
        }
    }

    public void testConcurrentChecksEachGetTheirOwnReply() throws Exception {
        DatagramSocket vServer = new DatagramSocket();
        // Two threads add errors, hence the synchronized list; any exception from logInfo is kept
        // for the final assertion.
        final List vErrors = Collections.synchronizedList(new ArrayList());
        Thread[] vClients = new Thread[2];
        for (int i = 0; i < vClients.length; i++) {
            // Two instances, which share the one socket.
            final LogMonClientAPI vAPI = LogMonClientAPIFactory.getUDPLogMonAPI("localhost", vServer.getLocalPort());
            vClients[i] = new Thread() {
                public void run() {
                    try {
                        vAPI.logInfo(OWNER, "m", "d");
                    } catch (RuntimeException e) {
                        vErrors.add(e);
                    }
                }
            };
        }
        try {
            vClients[0].start();
            DatagramPacket vFirst = receiveCheck(vServer);
            Thread.sleep(200); // the first client now waits for its reply
            vClients[1].start();
            // The one-second limit covers the case where the second client's check is not sent
            // while the first one waits.
            vServer.setSoTimeout(1000);
            DatagramPacket vSecond = null;
            try {
                // A second check that comes while the first waits is answered first.
                vSecond = receiveCheck(vServer);
                // Answering the later check first makes the replies arrive out of order; each
                // client must still accept only its own.
                answerCheck(vServer, vSecond);
            } catch (SocketTimeoutException e) {
            }
            answerCheck(vServer, vFirst);
            // If no second check came in time, it is taken now, after the first client's reply;
            // receiveCheck skips that client's info record.
            if (vSecond == null) answerCheck(vServer, receiveCheck(vServer));
            vClients[0].join();
            vClients[1].join();
            assertEquals("[]", vErrors.toString());
        } finally {
            vServer.close();
        }
    }

    public void testBadInputThrowsBeforeSending() throws Exception {
        try {
            // A null owner part is refused in the LogMonOwner constructor, before any client is
            // involved.
            new LogMonOwner("S", null, "C");
            fail("null owner part accepted");
        } catch (LogMonClientAPIException e) {
        }
        try {
            // Braces delimit unit and details in the counter text, as the CCI test's expected
            // message shows, so a brace in the details is refused.
            new LogMonPerfCounter("c", "1", "u", "a{b");
            fail("brace in counter details accepted");
        } catch (IllegalArgumentException e) {
        }
        LogMonServerStub vStub = startStub(0);
        try {
            LogMonClientAPI vAPI = LogMonClientAPIFactory.getUDPLogMonAPI("localhost", vStub.getPort());
            assertMissingCountersThrow(vAPI);
            // The client still works after the refused calls, and the single record expected must
            // be this info, so no performance record went out.
            vAPI.logInfo(OWNER, "m", "d");
            assertInfoRecords(vStub, 1);
        } finally {
            vStub.close();
        }
    }

    /**
     * One message of each kind, in the order of LogMonClientAPI; the CCI test sends the same.
     */
    static void logEachKind(LogMonClientAPI pAPI) {
        // Same order as IWEDPAU, which the CCI test relies on when pairing queries with records.
        pAPI.logInfo(OWNER, "m", "d");
        pAPI.logWarning(OWNER, "m", "d");
        pAPI.logError(OWNER, "m", "d");
        pAPI.logDebug(OWNER, "m", "d");
        pAPI.logPerformance(OWNER, new LogMonPerfCounter[] {new LogMonPerfCounter("c", "1", "u"), new LogMonPerfCounter("e", "2", "v")});
        pAPI.logAlert(OWNER, "m", "d", LogMonClientAPI.ALERT_SYSTEM_WARNING);
        pAPI.logAudit(OWNER, "m", "d", "u1");
    }

    /**
     * A null and an empty counter array; the CCI test checks its client the same way.
     */
    static void assertMissingCountersThrow(LogMonClientAPI pAPI) {
        // fail inside the try throws an AssertionFailedError, not a LogMonClientAPIException, so
        // the catch does not swallow it.
        LogMonPerfCounter[][] vBadCounters = {null, new LogMonPerfCounter[0]};
        for (int i = 0; i < vBadCounters.length; i++) {
            try {
                pAPI.logPerformance(OWNER, vBadCounters[i]);
                fail("counters accepted: " + i);
            } catch (LogMonClientAPIException e) {
            }
        }
    }

    private static LogMonServerStub startStub(int pPort) throws IOException {
        // The constructor binds the socket, so getPort is valid as soon as this returns, even
        // before the serving thread runs.
        LogMonServerStub vStub = new LogMonServerStub(pPort);
        vStub.start();
        return vStub;
    }

    /**
     * Datagrams from one socket arrive in order, so a record sent before these would be among them.
     */
    private static void assertInfoRecords(LogMonServerStub pStub, int pCount) throws InterruptedException {
        List vRecords = pStub.waitForRecords(pCount);
        assertEquals(pCount, vRecords.size());
        for (int i = 0; i < vRecords.size(); i++) {
            assertEquals("49", ((String) vRecords.get(i)).split(",")[3]);
        }
    }

    /**
     * Skips the log records, fields joined by commas, that come between the checks.
     */
    private static DatagramPacket receiveCheck(DatagramSocket pServer) throws IOException {
        while (true) {
            DatagramPacket vPacket = new DatagramPacket(new byte[2048], 2048);
            pServer.receive(vPacket);
            // A check is one hex string with no comma, the same test LogMonServerStub uses to tell
            // the two apart.
            if (new String(vPacket.getData(), 0, vPacket.getLength()).indexOf(',') < 0) return vPacket;
        }
    }

    private static void answerCheck(DatagramSocket pServer, DatagramPacket pCheck) throws IOException {
        // Hex-decode the check, then answer TRUE with everything from its brace on, so the cookie
        // is echoed exactly and the reply is hex-encoded as the client expects.
        String vCheck = new String(StringUtils.hexDecodeAsBytes(new String(pCheck.getData(), 0, pCheck.getLength())));
        byte[] vAnswer = StringUtils.hexEncodeAsString("TRUE" + vCheck.substring(vCheck.indexOf('{'))).getBytes();
        pServer.send(new DatagramPacket(vAnswer, vAnswer.length, pCheck.getSocketAddress()));
    }

    private static void assertThrows(LogMonClientAPI pAPI) {
        try {
            pAPI.logInfo(OWNER, "m", "d");
            fail("logInfo did not throw");
        } catch (LogMonClientAPIException e) {
        }
    }
}
