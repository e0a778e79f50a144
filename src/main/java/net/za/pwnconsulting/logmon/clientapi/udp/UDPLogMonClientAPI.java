package net.za.pwnconsulting.logmon.clientapi.udp;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import net.za.pwnconsulting.javaconfig.utils.StringUtils;
import net.za.pwnconsulting.javaconfig.utils.Utils;
import net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI;
import net.za.pwnconsulting.logmon.clientapi.LogMonClientAPIException;
import net.za.pwnconsulting.logmon.clientapi.LogMonOwner;
import net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter;
import net.za.pwnconsulting.logmon.clientapi.cci.CCILogMonClientAPI;

/**
 * Sends hex-encoded log records to a LogMon server over UDP. Before sending, it asks the server
 * whether the owner and log kind may log, and caches that answer per owner and kind.
 */
public class UDPLogMonClientAPI implements LogMonClientAPI
{
	private List mCanLogList = Collections.synchronizedList(new ArrayList());
	/**
	 * This one socket is shared by every instance. It sends log messages and also receives
	 * loggability replies.
	 */
	private static DatagramSocket mSocket;
	
	private static final String SEPARATOR = ",";
	
	private static final SimpleDateFormat mSDF;
	static 
	{
		mSocket = null;
		
		mSDF = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		try
		{
			mSocket = new DatagramSocket();
		}
		catch (SocketException e)
		{
			// An unchecked exception thrown from a static initializer surfaces as
			// ExceptionInInitializerError when the class is first used.
			throw new LogMonClientAPIException("Failed creating a UDP datagram socket: "+e.getMessage(), e);
		}
	}
	
	private static final long INTERVAL_TIME = 5 * 1000; // 5 seconds
	private static final Random RANDOM = new SecureRandom();
	private static final String LOGMON_COMMAND_CHECK_LOGGABILITY = "CHECK LOGGABILITY";
	private static final String LOGMON_RESPONSE_CHECK_LOGGABILITY = "TRUE";
	
	private static final int WAIT_TIME = 3 * 1000; // 3 seconds
	private static final int MAX_RECEIVE_BUFFER_LEN = 2048;
	private String mServerIP;
	private int mPort;
	private InetAddress mServer;

	/**
	 * Create new instance using the host-port combination as the location of the LogMonServer to send to.
	 * @param pServerIP Host name or IP of server
	 * @param pPort Port to send to on server
	 */
	public UDPLogMonClientAPI(String pServerIP, int pPort)
	{
		mServerIP = pServerIP;
		mPort = pPort;
		
		try
		{
			// The host is resolved once, here. An unknown host makes construction fail.
			mServer = InetAddress.getByName(mServerIP);
		}
		catch (UnknownHostException e)
		{
			throw new LogMonClientAPIException("Could not lookup server: "+e.getMessage(), e);
		}
	}
	
	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI#logInfo(net.za.pwnconsulting.logmon.clientapi.LogMonOwner, java.lang.String, java.lang.String)
	 */
	public void logInfo(LogMonOwner pLogMonOwner, String pMessage, String pDetails)
	{
		// canLog may block on a network round trip before anything is sent.
		if (canLog(pLogMonOwner, 'I'))
		{
			/* Format is as follows (each field hex encoded):
			 * SystemID,NodeID,ClientID,LogKind,Message,Details,Timestamp
			 */
			sendPacket(encodeMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), 'I', pMessage, pDetails));
		}
	}
	
	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI#logWarning(net.za.pwnconsulting.logmon.clientapi.LogMonOwner, java.lang.String, java.lang.String)
	 */
	public void logWarning(LogMonOwner pLogMonOwner, String pMessage, String pDetails)
	{
		if (canLog(pLogMonOwner, 'W'))
		{
			/* Format is as follows (each field hex encoded):
			 * SystemID,NodeID,ClientID,LogKind,Message,Details,Timestamp
			 */
			sendPacket(encodeMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), 'W', pMessage, pDetails));
		}
	}
	
	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI#logError(net.za.pwnconsulting.logmon.clientapi.LogMonOwner, java.lang.String, java.lang.String)
	 */
	public void logError(LogMonOwner pLogMonOwner, String pMessage, String pDetails)
	{
		if (canLog(pLogMonOwner, 'E'))
		{
			/* Format is as follows (each field hex encoded):
			 * SystemID,NodeID,ClientID,LogKind,Message,Details,Timestamp
			 */
			sendPacket(encodeMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), 'E', pMessage, pDetails));
		}
	}
	
	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI#logDebug(net.za.pwnconsulting.logmon.clientapi.LogMonOwner, java.lang.String, java.lang.String)
	 */
	public void logDebug(LogMonOwner pLogMonOwner, String pMessage, String pDetails)
	{
		if (canLog(pLogMonOwner, 'D'))
		{
			/* Format is as follows (each field hex encoded):
			 * SystemID,NodeID,ClientID,LogKind,Message,Details,Timestamp
			 */
			sendPacket(encodeMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), 'D', pMessage, pDetails));
		}
	}
	
	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI#logPerformance(net.za.pwnconsulting.logmon.clientapi.LogMonOwner, net.za.pwnconsulting.logmon.clientapi.LogMonPerfCounter[])
	 */
	public void logPerformance(LogMonOwner pLogMonOwner, LogMonPerfCounter[] pCounters)
	{
		if (canLog(pLogMonOwner, 'P'))
		{
			/* Format is as follows (each field hex encoded):
			 * SystemID,NodeID,ClientID,LogKind,Message,Details,Timestamp
			 */
			sendPacket(encodeMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), 'P', pCounters));
		}
	}
	
	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI#logAlert(net.za.pwnconsulting.logmon.clientapi.LogMonOwner, java.lang.String, java.lang.String, int)
	 */
	public void logAlert(LogMonOwner pLogMonOwner, String pMessage, String pDetails, int pAlertKind)
	{
		if (canLog(pLogMonOwner, 'A'))
		{
			/* Format is as follows (each field hex encoded):
			 * SystemID,NodeID,ClientID,LogKind,Message,Details,Timestamp,AlertKind
			 */
			sendPacket(encodeMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), 'A', pMessage, pDetails, pAlertKind));
		}
	}
	
	/* (non-Javadoc)
	 * @see net.za.pwnconsulting.logmon.clientapi.LogMonClientAPI#logAudit(net.za.pwnconsulting.logmon.clientapi.LogMonOwner, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void logAudit(LogMonOwner pLogMonOwner, String pMessage, String pDetails, String pUser)
	{
		if (canLog(pLogMonOwner, 'U'))
		{
			/* Format is as follows (each field hex encoded):
			 * SystemID,NodeID,ClientID,LogKind,Message,Details,Timestamp,User
			 */
			sendPacket(encodeMessage(pLogMonOwner.getSystemID(), pLogMonOwner.getNodeID(), pLogMonOwner.getClientID(), 'U', pMessage, pDetails, pUser));
		}
	}

	private void sendPacket(String pMessage) throws LogMonClientAPIException
	{
		try
		{
			// getBytes() uses the platform default charset. Each message is one datagram, and UDP
			// gives no delivery confirmation.
			byte[] vBuffer = pMessage.getBytes();
			DatagramPacket vPacket = new DatagramPacket(vBuffer, vBuffer.length, mServer, mPort);
			mSocket.send(vPacket);
		}
		catch (IOException e)
		{
			throw new LogMonClientAPIException("Could not lookup server: "+e.getMessage(), e);
		}
	}

	private String encodeMessage(String pSystemID, String pNodeID, String pClientID, char pKind, String pMessage, String pDetails)
	{
		String vTimestamp;
		// SimpleDateFormat is not thread-safe, and this one is shared by every instance.
		synchronized (mSDF)
		{
			vTimestamp = mSDF.format(new Timestamp(new Date().getTime()));
		}
		
		/* Format is as follows (each field hex encoded):
		 * SystemID,NodeID,ClientID,LogKind,Message,Details,Timestamp
		 */
		return 
			StringUtils.hexEncodeAsString(Utils.makeProperString(pSystemID))+SEPARATOR+
			StringUtils.hexEncodeAsString(Utils.makeProperString(pNodeID))+SEPARATOR+
			StringUtils.hexEncodeAsString(Utils.makeProperString(pClientID))+SEPARATOR+
			StringUtils.hexEncodeAsString(Utils.makeProperString(String.valueOf(pKind)))+SEPARATOR+
			StringUtils.hexEncodeAsString(Utils.makeProperString(pMessage))+SEPARATOR+
			StringUtils.hexEncodeAsString(Utils.makeProperString(pDetails))+SEPARATOR+
			StringUtils.hexEncodeAsString(Utils.makeProperString(vTimestamp));
	}

	private String encodeMessage(String pSystemID, String pNodeID, String pClientID, char pKind, LogMonPerfCounter[] pCounters)
	{
		if (pCounters != null && pCounters.length > 0)
		{
			StringBuffer vMessage = new StringBuffer();
			for (int i=0; i < pCounters.length; i++)
			{
				LogMonPerfCounter vCounter = pCounters[i];
				// Counters are joined as name="value{unit}{details}" separated by commas. The
				// result goes in the Message field and Details is left empty. A null or empty
				// array throws instead of sending.
				if (i > 0) vMessage.append(',');
				vMessage.append(vCounter.getCounterName()).append("=").append("\"").append(vCounter.getCounterValue())
					.append("{").append(vCounter.getCounterUnit()).append("}")
					.append("{").append(vCounter.getCounterDetails()).append("}").append("\"");
			}
			
			return encodeMessage(pSystemID, pNodeID, pClientID, pKind, vMessage.toString(), "");
		}
		else throw new LogMonClientAPIException("pCounters was not specified");
	}

	private String encodeMessage(String pSystemID, String pNodeID, String pClientID, char pKind, String pMessage, String pDetails, int pAlertKind)
	{
		String vEncodedString = encodeMessage(pSystemID, pNodeID, pClientID, pKind, pMessage, pDetails);
		
		/* Format is as follows (each field hex encoded):
		 * SystemID,NodeID,ClientID,LogKind,Message,Details,Timestamp,AlertKind
		 */
		return
			new StringBuffer(vEncodedString).append(SEPARATOR).append(StringUtils.hexEncodeAsString(Utils.makeProperString(Integer.toString(pAlertKind)))).toString();
	}

	private String encodeMessage(String pSystemID, String pNodeID, String pClientID, char pKind, String pMessage, String pDetails, String pUser)
	{
		String vEncodedString = encodeMessage(pSystemID, pNodeID, pClientID, pKind, pMessage, pDetails);
		
		/* Format is as follows (each field hex encoded):
		 * SystemID,NodeID,ClientID,LogKind,Message,Details,Timestamp,User
		 */
		return
			new StringBuffer(vEncodedString).append(SEPARATOR).append(StringUtils.hexEncodeAsString(Utils.makeProperString(pUser))).toString();
	}
	
	/**
	 * Checks whether a message of the given <code>pLogKind</code> type is currently allowed
	 * (configured as loggable) from the given <code>pLogMonOwner</code>'s log owner details.
	 * @param pLogMonOwner The log owner details
	 * @param pLogKind The type of log we want to check is allowed (for example 'U' for audit)
	 * @return TRUE if the message can be logged, FALSE otherwise.
	 */
	private boolean canLog(LogMonOwner pLogMonOwner, char pLogKind)
	{
		CCILogMonClientAPI.LogMonCheck vLMC = new CCILogMonClientAPI.LogMonCheck(pLogMonOwner, pLogKind);
		
		// The lookup depends on LogMonCheck.equals. An entry is added for every check not found,
		// and this class never removes one.
		int vStoredLMCIndex = mCanLogList.indexOf(vLMC);
		CCILogMonClientAPI.LogMonCheck vStoredLMC = vLMC;
		// A new entry is stored before the time test, so the updates below land on the object held
		// in the list.
		if (vStoredLMCIndex == -1) mCanLogList.add(vLMC);
		else vStoredLMC = (CCILogMonClientAPI.LogMonCheck) mCanLogList.get(vStoredLMCIndex);
		
		boolean vCanLog = vStoredLMC.isCanLog();
		
		// After a certain amount of time has expired, check logging
		// again in-case someone has changed the logging mask.
		long vNow = System.currentTimeMillis();
		// The server is queried again only when more than INTERVAL_TIME (5000 ms) has passed since
		// the stored counter. Within that window the cached answer is returned with no network
		// traffic, so a changed logging mask can take up to 5 seconds to be seen.
		if ((vNow - vStoredLMC.getCounter()) > INTERVAL_TIME)
		{
			vCanLog = this.checkLogMon(pLogMonOwner, String.valueOf(pLogKind));
			vStoredLMC.setCanLog(vCanLog);
			vStoredLMC.setCounter(vNow);
		}
		
		return vCanLog;
	}
	
	private boolean checkLogMon(LogMonOwner pLogMonOwner, String pLogKind)
	{
		try
		{
			// One-time cookie/token to validate the response
			String vCookie = generateToken();
			
			StringBuffer vCommandString = new StringBuffer();
			StringBuffer vLogCriteria = new StringBuffer(pLogMonOwner.getSystemID());
			vLogCriteria.append(",");
			vLogCriteria.append(pLogMonOwner.getNodeID());
			vLogCriteria.append(",");
			vLogCriteria.append(pLogMonOwner.getClientID());
			vLogCriteria.append(",");
			vLogCriteria.append(pLogKind);

			// Format is as follows (hex encoded as a whole):
			// CHECK LOGGABILITY=systemid,nodeid,clientid,logkind{cookie}
			vCommandString.append(UDPLogMonClientAPI.LOGMON_COMMAND_CHECK_LOGGABILITY);
			vCommandString.append("=").append(vLogCriteria);
			vCommandString.append("{").append(vCookie).append("}");
			
			// We need to get back a FALSE or TRUE as an answer
			byte[] vBuffer = new byte[UDPLogMonClientAPI.MAX_RECEIVE_BUFFER_LEN];
			DatagramPacket vPacket = new DatagramPacket(vBuffer, vBuffer.length);
			// Every instance shares the socket, so one check at a time holds it from its send to
			// its reply; else a check could read the reply to another.
			synchronized (mSocket)
			{
				// The whole command is hex encoded as one string, for example "CHECK
				// LOGGABILITY=SYS,N1,C1,I{cookie}". Log messages differ: there each field is encoded
				// on its own.
				sendPacket(StringUtils.hexEncodeAsString(vCommandString));
				
				// A SocketTimeoutException is an IOException, so a silent server turns into a
				// LogMonClientAPIException at the catch below. The calling log method then fails after
				// about 3 seconds.
				mSocket.setSoTimeout(WAIT_TIME);
				mSocket.receive(vPacket);
			}
			
			// The reply is hex encoded, so the 2048-byte buffer holds at most 1024 decoded bytes.
			String vDecodedResponse = Utils.makeProperString(new String(StringUtils.hexDecodeAsBytes(Utils.makeProperString(new String(vBuffer)))));
			
			StringTokenizer vST = new StringTokenizer(vDecodedResponse, "{");
			if (!vST.hasMoreTokens())
			{
				throw new LogMonClientAPIException((new StringBuffer("Invalid response received from UDP check for loggability {err1}: [")).append(vDecodedResponse).append("]").toString());
			}
			String vResult = Utils.makeProperString(vST.nextToken());
			if (!vST.hasMoreTokens())
			{
				throw new LogMonClientAPIException((new StringBuffer("Invalid response received from UDP check for loggability {err2}: [")).append(vDecodedResponse).append("]").toString());
			}
			String vCookieResponse = Utils.makeProperString(vST.nextToken());
			
			// The tokenizer splits on "{" only, so the cookie token still ends in "}". For
			// example, "TRUE{ABC}" gives "TRUE" and "ABC}", and this line trims the second to
			// "ABC".
			if (vCookieResponse.length() > 0) vCookieResponse = vCookieResponse.substring(0, vCookieResponse.length()-1);
			// The comparison is case-sensitive, and the token is uppercased in generateToken, so
			// the server must echo the cookie exactly as it was sent.
			if (!vCookieResponse.equals(vCookie))
			{
				throw new LogMonClientAPIException((new StringBuffer("Invalid response received from UDP check for loggability {err3}: [")).append(vDecodedResponse).append("]").toString());
			}
			
			// Only an exact "TRUE" result allows logging. "FALSE" or any other text returns false.
			return vResult.equals(UDPLogMonClientAPI.LOGMON_RESPONSE_CHECK_LOGGABILITY);
		}
		catch (IOException e)
		{
			throw new LogMonClientAPIException("Could not receive data from server: "+e.getMessage(), e);
		}
	}

	private String generateToken()
	{
		// 128 random bits in base 32 give at most 26 digits, since 128 / 5 = 25.6.
		return new BigInteger(128, RANDOM).toString(32).toUpperCase();
	}

}
