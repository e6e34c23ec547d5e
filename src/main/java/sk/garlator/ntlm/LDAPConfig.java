package sk.garlator.ntlm;

import com.opensymphony.util.FileManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sk.garlator.ntlm.jcifs.jira.NTLMWebHelper;
import sk.garlator.ntlm.jcifs.jira.SMBHelper;

/**
 * JIRA-specific LDAP configuration routines.
 *
 */
public class LDAPConfig {
	private final static Log LOG = LogFactory.getLog(LDAPConfig.class);
	/**
	 * Comma-separated list of domain names for which the plugin should read configuration and try to login users.
	 * 
	 */
	public final static String DOMAINS = "domains";

	/**
	 * Domain controller the plugin should use.
	 * 
	 */
	public static final String DOMAIN_CONTROLLER = "domainController";

	/**
	 * Boolean flag indicating whether the username provided by NTLM should have domain part stripped off.
	 *
	 */
	public static final String STRIP_DOMAIN = "stripDomain";

	/**
	 * Name of domain to force for all usernames.
	 * 
	 */
	public static final String FORCE_DOMAIN = "forceDomain";

	/**
	 * Flag to make user read-only and prevent editing of account i JIRA.
	 */
	protected static String READONLY_USER = "readonlyUser";

	/**
	 * Flag to check ldap user/login exists in ldap.
	 */
	protected static String CHECK_LDAP = "checkLDAP";

	/**
	 * Boolean. If set to true, non-existing users authenticated by NTLM will be created in JIRA.
	 * 
	 */
	public static final String USER_AUTOCREATE = "autoCreate";

	/**
	 * Name of JIRA group that a user must be a member of.
	 * 
	 */
	public static final String REQUIRED_JIRA_GROUP = "requiredJIRAGroup";

	/**
	 * Name of LDAP group that a user must be a member of.
	 * 
	 */
	public static final String REQUIRED_LDAP_GROUP = "requiredLDAPGroup";

	/**
	 * Name of LDAP attribute containing email address of the user.
	 * 
	 */
	public static final String EMAIL_ATTRIBUTE = "emailAttribute";

	/**
	 * Name of LDAP attribute containing full name of the user.
	 * 
	 */
	public static final String FULLNAME_ATTRIBUTE = "fullNameAttribute";

	/**
	 * Name of LDAP attribute containing the groups that user is a member of.
	 * 
	 */
	public static final String GROUP_MEMBER_ATTRIBUTE = "groupMemberAttribute";

	/**
	 * Per-domain configurations keyed by upper-case domain name.
	 */
	protected static final Map CONFIGURATIONS = new HashMap();

	/**
	 * Value of domain stripping property.
	 */
	protected static boolean STRIP_DOMAIN_VALUE = false;

	/**
	 * Value of forced domain.
	 */
	protected static String FORCE_DOMAIN_VALUE = null;

	/**
	 * Value of read-only user property.
	 */
	protected static boolean READONLY_USER_VALUE = false;

	/**
	 * Value of LDAP check property.
	 */
	protected static boolean CHECK_LDAP_VALUE = true;

	/**
	 * Returns config properties for specified domain.
	 * 
	 * @param _domain
	 *            domain name
	 * 
	 * @return <code>null</code> if no defined or empty properties
	 */
	public static Properties getConfig(String _domain) {
		// Lookup is case-sensitive. Keys are stored upper-case with everything from the first dot
		// removed, so "corp" or "CORP.LOCAL" finds nothing where "CORP" does.
		if (_domain == null) {
			return null;
		}
		return (Properties) CONFIGURATIONS.get(_domain);
	}

	/**
	 * Copies a property into the domain-specific options. A domain-prefixed key (DOMAIN.key) is looked up first, then
	 * the plain key, then the default value. Surrounding quotes are stripped. See
	 * {@link #readConfiguration(Properties)}
	 * 
	 * @param _dst
	 *            destination options holding options for specific domain
	 * @param _key
	 *            name of property to copy from default set of configurations
	 * @param _src
	 *            default set of configurations
	 * @param _default
	 *            value to set in case no property match is found in default set
	 * 
	 * @return <code>false</code> if property does not exists in source set of options and no default is provided
	 *         <code>true</code> if property found and set to destination
	 */
	public static boolean setProperty(Properties _dst, String _key, Properties _src, String _default) {
		if (_dst == null || _src == null || _key == null) {
			return false;
		}
		// The first hit wins. For domain CORP and key searchBase the order is CORP.searchBase,
		// corp.searchBase, CORP.searchbase, corp.searchbase, searchBase, searchbase, then
		// _default.
		String value = null;
		// This only works once readConfiguration has put the domain name under DOMAINS in _dst.
		String domain = _dst.getProperty(DOMAINS);
		if (domain != null) {
			value = _src.getProperty(domain + "." + _key);
			if (value == null) {
				value = _src.getProperty(domain.toLowerCase() + "." + _key);
			}
			if (value == null) {
				value = _src.getProperty(domain + "." + _key.toLowerCase());
			}
			if (value == null) {
				value = _src.getProperty(domain.toLowerCase() + "." + _key.toLowerCase());
			}
		}
		if (value == null) {
			value = _src.getProperty(_key);
		}
		if (value == null) {
			value = _src.getProperty(_key.toLowerCase());
		}
		if (value == null) {
			// The default applies only when no key matched. An explicitly empty value skips the
			// default and ends up removing the key.
			value = _default; // use default value
		}
		if (value != null) {
			value = value.trim();
			// Quotes are stripped only when both ends match, so a lone quote character or "abc' is
			// kept as written.
			if (value.length() > 1
					&& ((value.charAt(0) == '"' && value.endsWith("\"")) || (value.charAt(0) == '\'' && value
							.endsWith("'")))) {
				// strip quotes
				value = value.substring(1, value.length() - 1);
			}
			// An empty or quoted-empty value ("" or '') counts as unset.
			if (value.length() < 1) {
				value = null;
			}
		}
		if (value == null) {
			// The key is removed so an earlier value for it does not linger in _dst.
			_dst.remove(_key);
			return false;
		}
		_dst.setProperty(_key, value);
		return true;
	}

	/**
	 * Determine if the property is set to some true value.
	 *
	 * @param _properties
	 *            properties to read property from
	 * @param _key
	 *            a key to determine property name
	 *
	 * @return <code>true</code> if property has a <code>true</code>-indicator value
	 * @see {@link #setProperty(Properties, String, Properties, String)}
	 */
	public static boolean isTrue(Properties _properties, String _key) {
		// The value is compared without trimming. Values copied by setProperty are already
		// trimmed. _properties must not be null.
		String value = _properties.getProperty(_key);
		if (value == null) {
			return false;
		}
		if ("true".equalsIgnoreCase(value)) {
			return true;
		}
		if ("yes".equalsIgnoreCase(value)) {
			return true;
		}
		if ("on".equalsIgnoreCase(value)) {
			return true;
		}
		// Any other value, such as "1", counts as false.
		return false;
	}

	/**
	 * Reads supplied set of properties and sets configuration for different domains.
	 * 
	 * @param _properties
	 *            a set of properties read from configuration file
	 * 
	 * @return true if the configuration was read and configuration was sane.
	 */
	public static boolean readConfiguration(Properties _properties) {
		// Cleared first, so a configuration that fails below leaves no domain allowed.
		CONFIGURATIONS.clear();
		String domainsProperty = _properties.getProperty(DOMAINS);
		if (domainsProperty == null) {
			LOG.warn("no 'domains' property found in ntlm configuration");
			return false;
		}

		String controller = _properties.getProperty(DOMAIN_CONTROLLER);
		try {
			// A host that cannot be resolved is only logged. The getDC check below decides whether
			// to go on.
			SMBHelper.setDC(controller);
		} catch (UnknownHostException uhex) {
			LOG.error("cannot use DC '" + controller + "'", uhex);
		}

		if (SMBHelper.getDC() == null) {
			LOG.error("no Domain Controller available!");
			return false;
		}

		// The global flags below are read from plain keys only, never domain-prefixed. An early
		// return above leaves them at their previous values.
		final String stripDomainAsStr = _properties.getProperty(STRIP_DOMAIN);
		if (stripDomainAsStr != null) {
			try {
				// Boolean.parseBoolean accepts only "true", case-insensitive. Unlike isTrue, "yes"
				// or "on" here means false.
				STRIP_DOMAIN_VALUE = Boolean.parseBoolean(stripDomainAsStr);
			} catch (Exception e) {
				LOG.error("unable to parse boolean value of " + STRIP_DOMAIN + " = '" + stripDomainAsStr + "'", e);
			}
		} else {
			STRIP_DOMAIN_VALUE = false;
		}

		final String readonlyUserAsStr = _properties.getProperty(READONLY_USER);
		if (readonlyUserAsStr != null) {
			try {
				READONLY_USER_VALUE = Boolean.parseBoolean(readonlyUserAsStr);
			} catch (Exception e) {
				LOG.error("unable to parse boolean value of " + READONLY_USER + " = '" + readonlyUserAsStr + "'", e);
			}
		} else {
			READONLY_USER_VALUE = false;
		}

		FORCE_DOMAIN_VALUE = _properties.getProperty(FORCE_DOMAIN);
		// A blank value means no forced domain. A non-blank value is kept untrimmed.
		if (FORCE_DOMAIN_VALUE == null || FORCE_DOMAIN_VALUE.trim().isEmpty()) {
			FORCE_DOMAIN_VALUE = null;
		}

		final String checkLDAPUserAsStr = _properties.getProperty(CHECK_LDAP);
		if (checkLDAPUserAsStr != null) {
			try {
				CHECK_LDAP_VALUE = Boolean.parseBoolean(checkLDAPUserAsStr);
			} catch (Exception e) {
				LOG.error("unable to parse boolean value of " + CHECK_LDAP + " = '" + checkLDAPUserAsStr + "'", e);
			}
		} else {
			// LDAP checking defaults to on, unlike the other flags.
			CHECK_LDAP_VALUE = true;
		}

		// Upper-cased before splitting so keys match the upper-case domain names given to
		// getConfig. Example: "corp, ,dev" gives CORP and DEV, and the blank entry is skipped.
		String[] domains = domainsProperty.toUpperCase().split(",");
		Properties domainConfig;
		for (int i = 0; i < domains.length; i++) {
			String domain = domains[i].trim();
			if (domain.length() < 1) {
				continue;
			}
			domainConfig = new Properties();
			 // Only the first label is kept: "corp.example.com" becomes CORP.
			 if (domain.indexOf('.') > -1) {
		            domain = domain.substring(0, domain.indexOf('.'));
		          }

		          // Must come before the setProperty calls, which read DOMAINS to build the
		          // domain-prefixed keys.
		          domainConfig.setProperty(DOMAINS, domain);
		          setProperty(domainConfig, USER_AUTOCREATE, _properties, null);
		          setProperty(domainConfig, REQUIRED_JIRA_GROUP, _properties, null);
		          if (setProperty(domainConfig, Context.PROVIDER_URL, _properties,
		              null)) {
		            if (!setProperty(domainConfig, LDAPHelper.SEARCH_BASE, _properties, null)) {
		              // A provider URL without a search base drops the domain entirely. It is
		              // never stored, so allowDomain rejects it.
		              domainConfig.remove(Context.PROVIDER_URL);
		              LOG.error("configuration missing ldap ." + LDAPHelper.SEARCH_BASE
		                  + " for domain " + domain);
		              continue;
		            }

		            setProperty(domainConfig,
		                Context.SECURITY_AUTHENTICATION, _properties, "simple");
		            setProperty(domainConfig, Context.INITIAL_CONTEXT_FACTORY,
		                _properties, "com.sun.jndi.ldap.LdapCtxFactory");
		            setProperty(domainConfig, Context.REFERRAL, _properties, "follow");
		            if (setProperty(domainConfig,
		                Context.SECURITY_PRINCIPAL, _properties, null)) {
		              // Credentials are copied only together with a principal.
		              setProperty(domainConfig,
		                  Context.SECURITY_CREDENTIALS, _properties, null);
		            } else {
		              LOG.warn("searches in "
		                  + domainConfig.getProperty(Context.PROVIDER_URL)
		                  + " for domain " + domain + " will be done anonymously");
		            }
		            setProperty(domainConfig, LDAPHelper.UID_ATTRIBUTE, _properties, "sAMAccountName");
		            setProperty(domainConfig, FULLNAME_ATTRIBUTE, _properties, "displayName");
		            setProperty(domainConfig, EMAIL_ATTRIBUTE, _properties, "mail");
		            setProperty(domainConfig, GROUP_MEMBER_ATTRIBUTE, _properties, "memberOf");
		            setProperty(domainConfig, REQUIRED_LDAP_GROUP, _properties, null);

		          } else {
		            // Without a provider URL the domain is still stored and allowed, only without
		            // LDAP settings.
		            LOG.warn("no '" + Context.PROVIDER_URL + "' for domain " + domain
		                + "; user data will not be available");
		          }
			   // Two entries that reduce to the same name, such as "CORP,corp.example", leave only
			   // the later configuration.
			   if (CONFIGURATIONS.get(domain) != null) {
			        LOG.warn("overrding previous configuration for domain " + domain);
			      }
			      CONFIGURATIONS.put(domain, domainConfig);
			      LOG.info("domain " + domain + " using " + domainConfig.getProperty(Context.PROVIDER_URL) + " : " + domainConfig.getProperty(LDAPHelper.SEARCH_BASE));
		}
		if (CONFIGURATIONS.size() < 1) {
			LOG.error("No properly configured domains found!");
			return false;
		}
		// With more than one domain, defaultDomain is left as it was.
		if (CONFIGURATIONS.size() == 1) {
			NTLMWebHelper.defaultDomain = CONFIGURATIONS.keySet().iterator().next().toString();
		}
		return true;
	}

	/**
	 * Loads properties from a file relative to current directory or classpath.
	 * 
	 * @param _filename
	 *            file to read proeprties from
	 * 
	 * @return true if loaded fine and configuration looks to be sane
	 */
	public static boolean read(String _filename) {
		if (_filename == null) {
			LOG.error("No file to read configuration from");
			return false;
		}
		// The stream is closed in the finally block whether or not loading succeeds.
		InputStream input = null;
		try {
			input = FileManager.loadFile(_filename, LDAPConfig.class);
		} catch (Exception ex) {
			LOG.error("Could not load configuration from file " + _filename, ex);
			return false;
		}
		if (input == null) {
			LOG.error("Missing configuration file " + _filename);
			return false;
		}
		LOG.info("Loading configuration from " + _filename);
		Properties ldapConfig = new Properties();
		try {
			ldapConfig.load(input);
		} catch (Exception ex) {
			LOG.error("failed loading configuration", ex);
			return false;
		} finally {
			try {
				input.close();
			} catch (IOException ioex) {
				// ignored
			}
		}
		// Reached only after the stream is closed. A file that loads but fails validation still
		// returns false.
		return readConfiguration(ldapConfig);
	}

	/**
	 * Returns true if configuration is available.
	 * 
	 * @param _domain
	 *            name of domain
	 * 
	 * @return true if domain can be used for authentication
	 */
	public static boolean allowDomain(String _domain) {
		// Configured domains are allowed even when they have no LDAP settings.
		final Properties conf = getConfig(_domain);
		if (conf != null) {
			return true;
		}
		return false;
	}

	/**
	 * Determines if NTLM username should be stripped of its domai part.
	 *
	 * @return true if domain part should be stripped.
	 */
	public static boolean isStripDomain() {
		return STRIP_DOMAIN_VALUE;
	}

	/**
	 * Checks if domain should be forced to be certain value.
	 *
	 * @return <code>true</code> if domain should be different from domain extracted from NTLM username.
	 */
	public static boolean isForceDomain() {
		// readConfiguration stores only non-blank values here, so true means a usable domain name.
		return FORCE_DOMAIN_VALUE != null;
	}

	/**
	 * Gets the domain to use when forced to be some value.
	 *
	 * @return the forced domain, or <code>null</code> if none is configured
	 */
	public static String getForceDomain() {
		return FORCE_DOMAIN_VALUE;
	}

	/**
	 * Checks if user should be read-only and have no permissions to edit user account.
	 * 
	 * @return <code>true</code> if permissions to edit should be revoked.
	 */
	public static boolean isReadonlyUser() {
		return READONLY_USER_VALUE;
	}

	/**
	 * Checks if the user should be looked up in LDAP.
	 * 
	 * @return <code>true</code> if the LDAP check is enabled.
	 */
	public static boolean isCheckLDAP() {
		return CHECK_LDAP_VALUE;
	}
}
