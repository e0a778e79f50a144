package net.za.pwnconsulting.logmon.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.Interaction;

import net.za.pwnconsulting.logmon.rar.cci.data.client.AlertLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.AuditLogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.LogMessage;
import net.za.pwnconsulting.logmon.rar.cci.data.client.QueryServerLogMessage;

/**
 * STAND-IN for the application server that holds the LogMon connector, so that the CCI client can
 * be tried on this machine; it is not part of the library. As the JNDI InitialContextFactory
 * (stubs/jndi.properties names it) its context hands out a CCI ConnectionFactory under eis/LogMon
 * and nothing else. A QueryServerLogMessage is answered from the logmon.allowed setting, as the
 * UDP stand-in answers; any other LogMessage is printed as one line and answered true. With the
 * setting logmon.unreachable=true, getConnection throws ResourceException. Proxy stands in for
 * the interfaces' methods that the client never calls.
 */
public class LogMonConnectorStub implements InitialContextFactory, InvocationHandler {

    public static final String JNDI_NAME = "eis/LogMon";
    public static final String UNREACHABLE_SETTING = "logmon.unreachable";

    /**
     * Every record that reached the connector, queries included, in order.
     */
    public static final List RECEIVED = Collections.synchronizedList(new ArrayList());

    public Context getInitialContext(Hashtable pEnvironment) {
        return (Context) proxy(Context.class);
    }

    public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) throws Throwable {
        String vName = pMethod.getName();
        if (vName.equals("lookup")) {
            if (!JNDI_NAME.equals(pArgs[0].toString())) {
                throw new NameNotFoundException(pArgs[0] + " is not bound");
            }
            return proxy(ConnectionFactory.class);
        }
        if (vName.equals("getConnection")) {
            if (Boolean.getBoolean(UNREACHABLE_SETTING)) {
                throw new ResourceException("The LogMon connector is unreachable");
            }
            return proxy(Connection.class);
        }
        if (vName.equals("createInteraction")) {
            return proxy(Interaction.class);
        }
        if (vName.equals("execute")) {
            return Boolean.valueOf(execute((LogMessage) pArgs[1]));
        }
        if (vName.equals("close")) {
            return null;
        }
        throw new UnsupportedOperationException(vName);
    }

    private Object proxy(Class pInterface) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {pInterface}, this);
    }

    private boolean execute(LogMessage pMessage) {
        RECEIVED.add(pMessage);
        if (pMessage instanceof QueryServerLogMessage) {
            return LogMonServerStub.isAllowed(((QueryServerLogMessage) pMessage).getLogKind());
        }
        String vKind = pMessage.getClass().getName();
        List vFields = new ArrayList();
        vFields.add(pMessage.getSystemID());
        vFields.add(pMessage.getNodeID());
        vFields.add(pMessage.getClientID());
        vFields.add(vKind.substring(vKind.lastIndexOf('.') + 1));
        vFields.add(pMessage.getMessage());
        vFields.add(pMessage.getDetails());
        vFields.add(String.valueOf(pMessage.getTimestamp()));
        if (pMessage instanceof AlertLogMessage) {
            vFields.add("alertKind=" + ((AlertLogMessage) pMessage).getAlertKind());
        } else if (pMessage instanceof AuditLogMessage) {
            vFields.add("user=" + ((AuditLogMessage) pMessage).getUser());
        }
        System.out.println(LogMonServerStub.describe((String[]) vFields.toArray(new String[vFields.size()])));
        return true;
    }
}
