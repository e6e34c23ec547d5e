package sk.garlator.ntlm.jcifs.jira;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jcifs.UniAddress;
import jcifs.http.NtlmSsp;
import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Some utility methods for communicating with the Windows servers using an {@link jcifs.smb.SmbSession}.
 * Has a static initializer that tries to find a suitable Windows authentication service
 *  	on the localhost.
 * 
 * @see sk.garlator.ntlm.jcifs.jira.NTLMWebHelper  NTLMWebHelper for usage. 
 */
public class SMBHelper
{
	private static final Log LOG = LogFactory.getLog(SMBHelper.class);

	public static final int NETBIOS_SSN		= 139;
	public static final int MICROSOFT_DS	= 445;
	public static final UniAddress LOCALHOST_DC;
	public static final int LOCALHOST_DC_PORT;

	/** 
	 * The JCIFS default domain setting key,
	 * set either by a jcifs.properties file, or a -Djcifs.smb.client.domain setting in JVM arguments.
	 */
	public static final String JCIFS_DEFAULT_DOMAIN_KEY = "jcifs.smb.client.domain";
	public static final String JCIFS_DEFAULT_NO_DOMAIN  = "?";

	static { // look for a Windows authentication service on the local network interfaces
		// Both loops stop at the first address that answers on an SMB port. If none answers,
		// LOCALHOST_DC stays null and the port stays -1.
		UniAddress foundInterf = null;
		int foundPort = -1;
		
		try {
			Enumeration networks = NetworkInterface.getNetworkInterfaces();
			
			while(networks.hasMoreElements() && foundInterf==null) {
				NetworkInterface n = (NetworkInterface) networks.nextElement();
				Enumeration ei = n.getInetAddresses();
				while (ei.hasMoreElements() && foundInterf==null) {
					InetAddress ia = (InetAddress) ei.nextElement();
					// Loopback and link-local addresses are skipped and never probed.
					if (ia.isLinkLocalAddress() || ia.isLoopbackAddress()) {
						continue;
					}
					UniAddress u = new UniAddress(ia);
				    int port = findDCPort(u);
				    if (port>0) {
				    	foundPort = port;
				    	foundInterf = u;
				    }
				}
			}
		} catch (SocketException sex) {
			LOG.error("Cannot enumerate network interfaces", sex);
		}
		
		LOCALHOST_DC = foundInterf;	
		LOCALHOST_DC_PORT = foundPort;
	
		if (LOCALHOST_DC == null) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("Could not connect to localhost's Windows authentication source!");
			}
		} else {
			if (LOG.isInfoEnabled()) {
				LOG.info("Localhost Controller available: "+LOCALHOST_DC+":"+LOCALHOST_DC_PORT);
			}
		}
	}
	
	protected static int findDCPort(final UniAddress _dc)
	{
		// Port 139 is tried before 445, and the first port that returns a challenge is used.
		int[] DCPorts = new int[] { NETBIOS_SSN, MICROSOFT_DS };
		
		for (int i=0; i<DCPorts.length; i++) {
			try {
			    if (LOG.isDebugEnabled()) {
			    	LOG.debug("Probing "+_dc+":"+DCPorts[i]+" for a SMB connection...");
			    }
				SmbSession.getChallenge(_dc, DCPorts[i]);
				return DCPorts[i]; // got a challenge, so this port answers
			} catch (Exception ex) {
				if (LOG.isWarnEnabled()) { 
					Throwable reason = ex;
					// Only the innermost cause is logged.
					while (reason.getCause() != null) {
						reason = reason.getCause();
					}
					LOG.warn("SMB connection failed on InetAddress "+_dc, reason);
				}
			}
			
		}
		// -1 means neither port answered. Callers test for > 0 or < 0.
		return -1;
	}

	public static byte[] getDCChallenge()
    throws SmbException
    {
		try {
			// An UnknownHostException is logged, and null is returned instead of a challenge.
			return SmbSession.getChallenge(getDC(), getDCPort());
		} catch (UnknownHostException uhex) {
			if (LOG.isErrorEnabled()) { // consider the likeliness of this ever happening...
				LOG.error("eh? getDCChallenge", uhex);
			}
		}
		return null;
	}
	
	public static void doDCLogon(final NtlmPasswordAuthentication _ntlm)
    throws SmbException
    {
		SmbSession.logon(getDC(), getDCPort(), _ntlm);
	}
	
	public static NtlmPasswordAuthentication authenticate(
			  HttpServletRequest  _req, 
			  HttpServletResponse _res, 
			  byte[]              _challenge
			)
    throws IOException, ServletException
			{
		// A null challenge is replaced by a fresh one from the current domain controller.
		byte[] challenge = (_challenge==null)?getDCChallenge():_challenge;
			
		return NtlmSsp.authenticate(_req, _res, challenge);
	}

	/**
	 * A nicer representation of NtStatus error messages.
	 * @param  _smbError	An error code returned by jCIFS
	 * @return				A matching message if found, or <code>null</code> if not
	 */
	public static String getErrorMessage(int _smbError)
	{
		// NT_STATUS_CODES and NT_STATUS_MESSAGES are read as parallel arrays. The first matching
		// index is used.
		for (int i = 0; i < NtStatus.NT_STATUS_CODES.length; i++) {
			if (_smbError == NtStatus.NT_STATUS_CODES[i]) {
				return NtStatus.NT_STATUS_MESSAGES[i];
			}
		}
		return null;
	}

	private static UniAddress domainController = null;
	private static int        domainControllerPort = 0;
	
	public static boolean setDC(String _address) 
    throws UnknownHostException 
    {
		
		// This logs the previous setting, before it is changed.
		LOG.debug("Setting Domain Controller "+domainController+":"+domainControllerPort);
		// null clears the override, so getDC() and getDCPort() fall back to the localhost probe.
		if (_address == null) {
			domainController = null;
			domainControllerPort = 0;
			return true;
		}
		
		// An unresolvable name throws here, and the current setting is left unchanged.
		UniAddress host = UniAddress.getByName(_address);
		int port = findDCPort(host);
		if ( port < 0 ) {
			LOG.debug("Wrong Domain Controller port "+domainControllerPort);
			// If no port answers, this returns false and keeps the previous controller.
			return false;
		}
		domainController = host;
		domainControllerPort = port;
		LOG.info("Using Domain Controller "+domainController+":"+domainControllerPort);
		return true;
	}
	
	public static UniAddress getDC()
    {
		// getDCPort() uses the same null test, so the address and port always come from the same
		// source.
		return domainController==null?LOCALHOST_DC:domainController;
	}

	public static int getDCPort()
    {
		return domainController==null?LOCALHOST_DC_PORT:domainControllerPort;
	}
}
