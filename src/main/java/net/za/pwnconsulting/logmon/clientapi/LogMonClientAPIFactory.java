/*
 * Builds LogMonClientAPI implementations. It can return a UDP client aimed at a server address and
 * port, or a CCI client bound to a JNDI data source name. The UDP overloads use port 19099 when no
 * port is given, and the address localhost when no address is given either. Every call constructs
 * a new instance, so nothing is cached or shared between callers here. The CCI client resolves its
 * data source while being constructed, so a lookup failure surfaces from getCCILogMonAPI itself.
 */
package net.za.pwnconsulting.logmon.clientapi;

import net.za.pwnconsulting.logmon.clientapi.cci.CCILogMonClientAPI;
import net.za.pwnconsulting.logmon.clientapi.udp.UDPLogMonClientAPI;

public class LogMonClientAPIFactory {

    public static final LogMonClientAPI getUDPLogMonAPI(String pServerIP, int pPort) {
        return new  UDPLogMonClientAPI(pServerIP, pPort);
    }

    public static final LogMonClientAPI getUDPLogMonAPI(String pServerIP) {
        return new  UDPLogMonClientAPI(pServerIP, DEFAULT_PORT);
    }

    public static final LogMonClientAPI getUDPLogMonAPI() {
        return new  UDPLogMonClientAPI("localhost", DEFAULT_PORT);
    }

    public static final LogMonClientAPI getCCILogMonAPI(String pLogMonDataSource, boolean pAlertOnFail) {
        return new CCILogMonClientAPI(pLogMonDataSource, pAlertOnFail);
    }

    /**
     * Port used by both UDP overloads that take no port argument.
     */
    private static final int DEFAULT_PORT = 19099;

    /**
     * Manual check that sends one alert of each kind to the server named by the first argument,
     * 192.168.0.72 when none is given.
     */
    public static void main(String[] args) {
        // The first argument, when present, replaces the target address; the port is always the
        // default.
        LogMonClientAPI vLogMonClientAPI = LogMonClientAPIFactory.getUDPLogMonAPI(args.length > 0 ? args[0] : "192.168.0.72");
        
        LogMonOwner vLMO1 = new LogMonOwner("Oasis", "10.169.0.2", "ContractModule");
        
        vLogMonClientAPI.logAlert(vLMO1, "This is a debug message that is not too small. Fatal", "Some details for this error", LogMonClientAPI.ALERT_FATAL_SYSTEM_ERROR);
        vLogMonClientAPI.logAlert(vLMO1, "This is a debug message that is not too small. Error", "Some details for this error", LogMonClientAPI.ALERT_SYSTEM_ERROR);
        vLogMonClientAPI.logAlert(vLMO1, "This is a debug message that is not too small. Warning", "Some details for this error", LogMonClientAPI.ALERT_SYSTEM_WARNING);
        vLogMonClientAPI.logAlert(vLMO1, "This is a debug message that is not too small. Info", "Some details for this error", LogMonClientAPI.ALERT_SYSTEM_INFO);
        vLogMonClientAPI.logAlert(vLMO1, "This is a debug message that is not too small. Other", "Some details for this error", LogMonClientAPI.ALERT_OTHER);
    }

}
