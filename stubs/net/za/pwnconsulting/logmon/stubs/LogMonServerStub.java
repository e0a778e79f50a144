package net.za.pwnconsulting.logmon.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import net.za.pwnconsulting.javaconfig.utils.StringUtils;

/**
 * STAND-IN for the LogMon server, so that the UDP client can be tried on this machine; it is not
 * part of the library. It listens on one UDP port (19099 unless the first argument names another)
 * until stopped. A datagram that hex-decodes to CHECK LOGGABILITY=systemid,nodeid,clientid,logkind{cookie}
 * is answered to its sender with the hex encoding of TRUE{cookie} or FALSE{cookie}, from the
 * setting logmon.allowed (the kinds allowed, such as IWEDPAU; all of them when unset). Any other
 * datagram is a record of comma-separated hex fields, printed decoded as one line.
 */
public class LogMonServerStub extends Thread {

    /**
     * System property listing the log kinds allowed; the connector stand-in reads it too.
     */
    public static final String ALLOWED_SETTING = "logmon.allowed";

    private static final String CHECK_COMMAND = "CHECK LOGGABILITY=";

    private DatagramSocket mSocket;
    private List mRecords = new ArrayList();
    private int mCheckCount;

    /**
     * Binds the port (0 for any free one); start() then serves it on a daemon thread.
     */
    public LogMonServerStub(int pPort) throws SocketException {
        mSocket = new DatagramSocket(pPort);
        setDaemon(true);
    }

    public static void main(String[] args) throws SocketException {
        LogMonServerStub vStub = new LogMonServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 19099);
        System.out.println("LogMon server stand-in on UDP port " + vStub.getPort() + ", allowing " + System.getProperty(ALLOWED_SETTING, "all kinds"));
        vStub.run();
    }

    public static boolean isAllowed(String pLogKind) {
        return System.getProperty(ALLOWED_SETTING, "IWEDPAU").indexOf(pLogKind) != -1;
    }

    /**
     * One record as one line. pFields holds SystemID, NodeID, ClientID, LogKind, Message,
     * Details, Timestamp and, for alerts and audits, the labelled alert kind or user.
     */
    public static String describe(String[] pFields) {
        StringBuffer vLine = new StringBuffer("kind=").append(pFields[3])
            .append(" owner=").append(pFields[0]).append('/').append(pFields[1]).append('/').append(pFields[2])
            .append(" message=[").append(pFields[4]).append("] details=[").append(pFields[5])
            .append("] timestamp=").append(pFields[6]);
        if (pFields.length > 7) {
            vLine.append(' ').append(pFields[7]);
        }
        return vLine.toString();
    }

    public int getPort() {
        return mSocket.getLocalPort();
    }

    public synchronized int getCheckCount() {
        return mCheckCount;
    }

    /**
     * The records received so far, as their raw datagrams, once there are pCount of them or
     * 5 seconds have passed.
     */
    public synchronized List waitForRecords(int pCount) throws InterruptedException {
        long vEnd = System.currentTimeMillis() + 5000;
        while (mRecords.size() < pCount && System.currentTimeMillis() < vEnd) {
            wait(100);
        }
        return new ArrayList(mRecords);
    }

    public void close() {
        mSocket.close();
    }

    public void run() {
        byte[] vBuffer = new byte[65535];
        while (true) {
            DatagramPacket vPacket = new DatagramPacket(vBuffer, vBuffer.length);
            try {
                mSocket.receive(vPacket);
                String vData = new String(vPacket.getData(), 0, vPacket.getLength());
                if (vData.indexOf(',') == -1) {
                    answerCheck(new String(StringUtils.hexDecodeAsBytes(vData)), vPacket);
                } else {
                    printRecord(vData);
                }
            } catch (IOException e) {
                if (mSocket.isClosed()) {
                    return;
                }
                System.out.println("Failed: " + e);
            }
        }
    }

    private void answerCheck(String pCommand, DatagramPacket pPacket) throws IOException {
        int vCookieStart = pCommand.indexOf('{');
        if (!pCommand.startsWith(CHECK_COMMAND) || vCookieStart == -1 || !pCommand.endsWith("}")) {
            System.out.println("Ignored an unknown command: " + pCommand);
            return;
        }
        synchronized (this) {
            mCheckCount++;
        }
        String vCriteria = pCommand.substring(CHECK_COMMAND.length(), vCookieStart);
        String vResult = isAllowed(vCriteria.substring(vCriteria.lastIndexOf(',') + 1)) ? "TRUE" : "FALSE";
        byte[] vAnswer = StringUtils.hexEncodeAsString(vResult + pCommand.substring(vCookieStart)).getBytes();
        mSocket.send(new DatagramPacket(vAnswer, vAnswer.length, pPacket.getSocketAddress()));
    }

    private void printRecord(String pData) {
        String[] vFields = pData.split(",", -1);
        for (int i = 0; i < vFields.length; i++) {
            vFields[i] = new String(StringUtils.hexDecodeAsBytes(vFields[i]));
        }
        if (vFields.length > 7) {
            vFields[7] = ("A".equals(vFields[3]) ? "alertKind=" : "user=") + vFields[7];
        }
        System.out.println(describe(vFields));
        synchronized (this) {
            mRecords.add(pData);
            notifyAll();
        }
    }
}
