/*
 * Chooses a LogMon client from the arguments, CCI through a JNDI name or UDP to a host and port,
 * then logs one message of each of the seven kinds for a single owner and prints a line when done.
 */
import net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI;
import net.za.pwnconsulting.logmon.clientapi.LogMonClientAPIFactory;
import net.za.pwnconsulting.logmon.clientapi.LogMonOwner;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;

/**
 * Example: logs one message of each kind for one owner.
 * Arguments: udp [host [port]], or cci [jndi-name [alertOnFail]] (eis/LogMon and true by default).
 */
public class LogMonExample {

    public static void main(String[] args) {
        LogMonClientAPI vLogMonClientAPI;
        if (args.length > 0 && args[0].equals("cci")) {
            // With no third argument alertOnFail is true; otherwise Boolean.valueOf gives true
            // only for the text true in any letter case, so an argument such as yes turns it off.
            vLogMonClientAPI = LogMonClientAPIFactory.getCCILogMonAPI(args.length > 1 ? args[1] : "eis/LogMon", args.length < 3 || Boolean.valueOf(args[2]).booleanValue());
        } else if (args.length > 2) {
            // Any first argument other than cci selects UDP and is not read further; a port that
            // is not a number throws NumberFormatException here.
            vLogMonClientAPI = LogMonClientAPIFactory.getUDPLogMonAPI(args[1], Integer.parseInt(args[2]));
        } else if (args.length > 1) {
            vLogMonClientAPI = LogMonClientAPIFactory.getUDPLogMonAPI(args[1]);
        } else {
            vLogMonClientAPI = LogMonClientAPIFactory.getUDPLogMonAPI();
        }

        LogMonOwner vOwner = new LogMonOwner("Shop", "node1", "Checkout");
        vLogMonClientAPI.logInfo(vOwner, "Checkout started", "version 1.0.0");
        vLogMonClientAPI.logWarning(vOwner, "Stock low", "item 42: 3 left");
        vLogMonClientAPI.logError(vOwner, "Payment failed", "card declined");
        vLogMonClientAPI.logDebug(vOwner, "Basket read", "3 items");
        vLogMonClientAPI.logPerformance(vOwner, new LogMonPerfCounter[] {
            new LogMonPerfCounter("cpu", new Integer(42), "%"),
            new LogMonPerfCounter("heap", new Integer(512), "MB", "after GC")});
        vLogMonClientAPI.logAlert(vOwner, "Disk almost full", "/var at 95%", LogMonClientAPI.ALERT_SYSTEM_WARNING);
        vLogMonClientAPI.logAudit(vOwner, "Refund issued", "order 1001", "alice");
        System.out.println("Logged one message of each kind.");
    }
}
