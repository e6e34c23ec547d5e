/*
 * Runs one step of an NTLM handshake over HTTP for each request and reports how far it got in an
 * NTLMResult. doNTLM reads the Authorization header. If the header carries an NTLM message, it
 * gets a challenge from the controller through SMBHelper, lets jCIFS parse the message, adjusts
 * domain and username per LDAPConfig, then logs on at the controller. Otherwise, when the session
 * holds no authentication, it answers 401 and asks for NTLM. Its result flags are set in the order
 * gotFirstResponse, connected, handshakeFinished, loginConfirmed, and the query methods combine
 * them.
 */
package sk.garlator.ntlm.jcifs.jira;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jcifs.smb.NtStatus;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sk.garlator.ntlm.LDAPConfig;

/**
 * A helper that does NTLM auth over HTTP.
 * To use: call doNTLM with an HTTP request and response.
 */
public class NTLMWebHelper 
{

	private static final Log	LOG	= LogFactory.getLog(NTLMWebHelper.class);

	public static final String NTLM				= "NTLM";
	public static final String NTLM_SPACE		= NTLM + " ";

	public static final String AUTHORIZATION	= "Authorization";
	public static final String WWW_AUTHENTICATE	= "WWW-Authenticate";

	public static final String SESSION_CHALLENGE = "NtlmHttpChal";
	public static final String SESSION_AUTHENTICATION = "NtlmHttpAuth";

	/**
	 * Main method.
	 * Will accept an authorization header and respond if it sees fit.
	 * 
	 * @param _req		the request object
	 * @param _res		the response object
	 * @return			a better representation of the server's NTLM-auth continuum state.
	 */
	public static NTLMResult doNTLM(HttpServletRequest _req, HttpServletResponse _res)
  throws IOException, ServletException 
	{
		NTLMResult result = new NTLMResult();

		String authz = _req.getHeader(AUTHORIZATION);
		// The prefix includes the space, so a bare "NTLM" header takes the 401 branch unless the
		// session already holds authentication.
		if (authz != null && authz.startsWith(NTLM_SPACE)) {
			result.gotFirstResponse = true;

			// maybe a new auth req but maybe a type 3
			// can we service it?

			byte[] challenge = null;
			NtlmPasswordAuthentication pa = null;

			try {
				// If getDCChallenge returns null, authenticate fetches a challenge again; a thrown
				// SmbException leaves connected false, which hasFailedConnection reports.
				challenge = SMBHelper.getDCChallenge();
				pa = SMBHelper.authenticate(_req, _res, challenge);
			} catch (SmbException smbex) {
				LOG.error("authenticate: no connection?", smbex);
				return result;
			}
			result.connected = true;

			// A null result means jCIFS has not yet received a final type 3 message, so the result
			// stops with connected set but not handshakeFinished.
			if (pa == null) {
				return result;
			}

			HttpSession ssn = _req.getSession();

			ssn.removeAttribute(SESSION_CHALLENGE);

			if (LOG.isDebugEnabled()) {
				LOG.debug("tentative NTLM: ["+pa.getDomain()+"\\"+pa.getUsername()+"]");
			}
			result.handshakeFinished = true;

	
			result.setUsername(pa.getUsername());
			
			if (LDAPConfig.isStripDomain()) {
			  if (LOG.isDebugEnabled())
			    LOG.debug("Stripping domain: ["+pa.getDomain()+"]");
			  // An empty domain falls back in setDomain to defaultDomain, so stripping gives the
			  // uppercased default or null.
			  result.setDomain("");
			  // For "jdoe@corp", idx is 4 and the name becomes "jdoe"; idx must be above zero, so
			  // a leading "@" is kept.
			  int idx = pa.getUsername().indexOf("@");
			  if (idx > 0) {
			    if (LOG.isDebugEnabled())
			      LOG.debug("Stripping domain from username: ["+pa.getUsername()+"]");
			    result.setUsername(pa.getUsername().substring(0,idx));
			    if (LOG.isDebugEnabled())
            LOG.debug("Result is: ["+result.getUsername()+"]");
			  }
			  // Both cuts read pa's original name, so the "$" cut overwrites the "@" one: "ab$c@d"
			  // ends as "ab", not "ab$c".
			  idx = pa.getUsername().indexOf("$");
          if (idx > 0) {
              if (LOG.isDebugEnabled())
                  LOG.debug("Stripping domain from username: ["+pa.getUsername()+"]");
              result.setUsername(pa.getUsername().substring(0,idx));
              if (LOG.isDebugEnabled())
                  LOG.debug("Result is: ["+result.getUsername()+"]");
            }
			} else {
			   result.setDomain(pa.getDomain());
			}
			
			
			
			if (LDAPConfig.isForceDomain()) {
			  if (LOG.isDebugEnabled())
	        LOG.debug("Forcing domain: ["+LDAPConfig.getForceDomain()+"]");
			  result.setDomain(LDAPConfig.getForceDomain());
			}
			
			// A null username or domain ends here with handshakeFinished set and loginConfirmed
			// unset, which hasFailedLogin reports as a failed login.
			if (!result.areIDsOK()) {
				return result;
			}

			if (LDAPConfig.isForceDomain() || LDAPConfig.isStripDomain()) {
			   if (LOG.isDebugEnabled())
			     LOG.debug("Overriding NtlmPasswordAuthentication...");
			     
			     // The rebuilt object carries the adjusted names with the same challenge, and its
			     // hashes come from the original credentials.
			     pa = new NtlmPasswordAuthentication( //use a modified (domainless) NtlmPasswordAuthentication instead
			         result.getDomain(), result.getUsername(), challenge, // and OVERRIDE the domain value
			         pa.getAnsiHash(challenge), pa.getUnicodeHash(challenge));
			}
			
			
			try {
				SMBHelper.doDCLogon(pa);
				result.loginConfirmed = true;
			} catch (SmbException smbex) {
				// Only an access-violation status drops the session's stored authentication; other
				// logon failures leave it.
				if (smbex.getNtStatus() == NtStatus.NT_STATUS_ACCESS_VIOLATION) {
					ssn.removeAttribute(SESSION_AUTHENTICATION);
				}
				if (LOG.isErrorEnabled()) {
					LOG.error("logon failed", smbex);
				}
			}
		} else {
			// Passing false means no session is created just to check for stored authentication.
			HttpSession ssn = _req.getSession(false);
			NtlmPasswordAuthentication ntlm = null;
			if (ssn != null) {
				ntlm = (NtlmPasswordAuthentication) ssn.getAttribute(SESSION_AUTHENTICATION);
			}
			// Flushing commits the 401 response; the returned result still reports barelyStarted.
			if (ntlm == null) {
				_res.setHeader(WWW_AUTHENTICATE, NTLM);
				_res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				_res.flushBuffer();
			}
		}

		return result;
	}
	
	public static boolean isIERenegociatingPOST(final HttpServletRequest _req, final HttpServletResponse _res)
	{
		// A POST with an Authorization header and an empty body from a user agent containing
		// "MSIE" past position 0 counts as renegotiation.
		final boolean yes = _req.getHeader(AUTHORIZATION) != null && 
			 "POST".equals(_req.getMethod()) &&
			 _req.getContentLength() == 0 && 
			 _req.getHeader("User-Agent") != null && 
			 _req.getHeader("User-Agent").indexOf("MSIE") > 0;
		if (yes && LOG.isDebugEnabled()) {
			LOG.debug("IE renegotiating POST");
		}
		return yes;
	}

	/**
	 * Compact representation of negotiation data
	 *
	 */
	public static class NTLMResult 
	{
		boolean gotFirstResponse = false;	
		boolean connected		 = false;
		boolean handshakeFinished= false;
		boolean loginConfirmed	 = false;

		private String domain = null;
		private String username = null;

		public boolean barelyStarted()
		{
			return ! gotFirstResponse;
		}
    
		public boolean hasFailedConnection()
		{
			if (gotFirstResponse && ! connected) {
				return true;
			}
			return false;
		}

		public boolean hasFinishedHandshake()
		{
			if (! hasFailedConnection() && handshakeFinished) {
				return true;
			}
			return false;
		}

		public boolean hasFailedLogin()
		{
			// After a finished handshake, a logon that threw leaves loginConfirmed false, so this
			// returns true.
			if (hasFinishedHandshake() && ! (loginConfirmed && areIDsOK())) {
				return true;
			}
			return false;
		}

		public boolean areIDsOK() {
			if (domain == null || username == null) {
				return false;
			}
			return true;
		}

		public String getDomain()
		{
			return domain;
		}

		public String getUsername()
		{
			return username;
		}

		public void setDomain(String _domain)
		{
			domain = _domain;
			// A null or empty domain takes the shared defaultDomain, and any non-null value is
			// uppercased, e.g. "corp" becomes "CORP".
			if (domain == null || domain.length() == 0) {
				domain = defaultDomain;
			}
			if (domain != null){
				domain = domain.toUpperCase();
			}
		}

		public void setUsername(String _username)
		{
			// Empty names are stored as null so that areIDsOK treats them as missing.
			username = ((_username==null || _username.length()==0)?null:_username);
		}
	}

	/**
	 * Being static, this default applies to every NTLMResult, including any created later.
	 */
	public static String defaultDomain = null;

}
