package sk.garlator.ntlm;

import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * LDAP helper for looking up users, their attributes and group membership.
 * 
 */
public class LDAPHelper {
	private final static Log LOG = LogFactory.getLog(LDAPHelper.class);

	/**
	 * Returns null when the directory cannot be reached, so callers must check for null.
	 */
	public static LDAPHelper create(Properties _env) {
		try {
			return new LDAPHelper(_env);
		} catch (NamingException nex) {
			LOG.error("Could not connect to LDAP", nex);
		}
		return null;
	}

	public final static String UID_ATTRIBUTE = "uidAttribute";
	public final static String SEARCH_BASE = "searchBase";
	public final static String[] EMPTY = new String[0];

	private final InitialDirContext context;
	private final String[] uidAttribute;
	private final String searchBase;
	private final String groupMember;

	public LDAPHelper(final Properties _env) throws NamingException {
		// The whole domain configuration is passed as the JNDI environment, including the plugin's
		// own keys.
		this.context = new InitialDirContext(_env);
		// One array serves both as the attribute requested back from the search and as the filter
		// attribute name.
		this.uidAttribute = new String[] { _env.getProperty(UID_ATTRIBUTE) };
		this.searchBase = _env.getProperty(SEARCH_BASE);
		this.groupMember = _env.getProperty(LDAPConfig.GROUP_MEMBER_ATTRIBUTE);
		LOG.debug("Inited LDAP context " + this.searchBase);
	}

	public void close() {
		LOG.debug("closing LDAP context " + this.searchBase);
		try {
			this.context.close();
		} catch (NamingException nex) {
			LOG.error("closing LDAP connection", nex);
		}
	}

	/**
	 * Searches for a user in the directory and returns full distinguished name to the object.
	 * 
	 * @param _username
	 *            user name to search for
	 * 
	 * @return distinguished name to the user in format {@code CN=user,OU=some,DC=company,DC=com}
	 */
	public String getUserDN(final String _username) {
		LOG.debug("searching for user '" + _username + "' in " + this.searchBase);
		// Subtree search limited to one result. If several entries match, only the first is used.
		final SearchControls sc = new SearchControls(SearchControls.SUBTREE_SCOPE, 1L, 0, this.uidAttribute, false,
				false);
		NamingEnumeration results = null;
		try {
			// the user name is passed as a filter argument so it gets escaped
			results = this.context.search(this.searchBase, this.uidAttribute[0] + "={0}", new Object[] { _username },
					sc);
			// Null means not found or the search failed. isMemberOfGroup treats both as not a
			// member.
			if (results == null || !results.hasMore()) {
				LOG.warn("'" + _username + "' not found in " + this.searchBase);
				return null;
			}
			SearchResult sr = (SearchResult) results.next();
			// The search result name is relative to the search base. Example: "CN=jdoe,OU=Staff"
			// with base "DC=corp,DC=com" gives "CN=jdoe,OU=Staff,DC=corp,DC=com".
			return sr.getName() + "," + this.searchBase;
		} catch (NamingException nex) {
			LOG.error("Could not LDAP search for " + this.uidAttribute[0] + "='" + _username + "'", nex);
			return null;
		} finally {
			if (results != null) {
				try {
					results.close();
				} catch (NamingException nex) {}
			}
		}
	}

	/**
	 * Read specified attributes from LDAP
	 * 
	 * @param _dn
	 *            distinguished name of object that attributes should be read from
	 * @param _attributeNames
	 *            a list of object attributes to read
	 * 
	 * @return a list of values in same order as provided attribute names. If the object contains multi-values
	 *         attribute, the first value is returned.
	 */
	public String[] getAttributes(final String _dn, final String[] _attributeNames) {
		LOG.debug("reading attributes for " + _dn + " " + _attributeNames);
		Attributes attrs = null;
		try {
			attrs = this.context.getAttributes(_dn, _attributeNames);
		} catch (NamingException nex) {
			LOG.error("Could not read attributes for '" + _dn + "'", nex);
			// EMPTY has length 0. On success the array has one slot per requested name, so callers
			// must check the length before indexing.
			return EMPTY;
		}
		final int count = _attributeNames.length;
		final String[] values = new String[count];
		try {
			for (int i = 0; i < count; i++) {
				final Attribute attribute = attrs.get(_attributeNames[i]);
				final Object value = attribute == null ? null : attribute.get();
				// A missing attribute leaves null in its slot. For multi-valued attributes only
				// the first value is taken.
				values[i] = value == null ? null : value.toString();
			}
		} catch (NamingException nex) {
			LOG.error("Error packing attribute values", nex);
			return EMPTY;
		}
		return values;
	}

	/**
	 * Reads values of a specified LDAP attribute.
	 * 
	 * @param _dn
	 *            distinguished name of object which attribute to read
	 * @param _attribute
	 *            name of attribute to read
	 * 
	 * @return all values found in attribute container
	 */
	public String[] getAttribute(final String _dn, final String _attribute) {
		LOG.debug("reading '" + _attribute + "' for " + _dn);
		Attributes attrs = null;
		try {
			attrs = this.context.getAttributes(_dn, new String[] { _attribute });
		} catch (NamingException nex) {
			LOG.error("Could not read attributes for '" + _dn + "'", nex);
			return EMPTY;
		}
		if (attrs == null) {
			return EMPTY;
		}
		final Attribute groups = attrs.get(_attribute);
		if (groups == null) {
			return EMPTY;
		}
		// Every value is returned, for example all groups a user belongs to.
		final String[] values = new String[groups.size()];
		try {
			for (int i = 0; i < values.length; i++) {
				final Object value = groups.get(i);
				// Null values become "" so the string comparisons in isMemberOfGroup never see
				// null.
				values[i] = value == null ? "" : value.toString();
			}
		} catch (NamingException nex) {
			LOG.error("Error packing attribute values", nex);
			return EMPTY;
		}
		return values;
	}

	/**
	 * Checks if specified user is a member of a group in the directory.
	 * 
	 * @param _username
	 *            username
	 * @param _ldapGroup
	 *            name or full DN of LDAP group to search within groups for user
	 * 
	 * @return <code>true</code> if the user is a member of the group
	 */
	public boolean isMemberOfGroup(final String _username, final String _ldapGroup) {
		final String userDN = getUserDN(_username);
		if (userDN == null) {
			return false;
		}
		final String[] groups = getAttribute(userDN, this.groupMember);
		// Comparisons are case-sensitive. "cn=Dev" is not treated as a full DN and becomes a short
		// name.
		final boolean fullDN = _ldapGroup.startsWith("CN=");
		// The trailing comma anchors the short name, so "Dev" matches "CN=Dev,OU=Groups,..." but
		// not "CN=Developers,...".
		final String ldapGroup = (fullDN) ? _ldapGroup : "CN=" + _ldapGroup + ",";
		boolean found = false;
		// Stops at the first match. A user with no group values is never a member.
		for (int i = 0; i < groups.length && !found; i++) {
			if (fullDN) {
				found = groups[i].equals(ldapGroup);
			} else {
				found = groups[i].startsWith(ldapGroup);
			}
		}
		if (!found) {
			LOG.warn(_username + " is not a member of " + _ldapGroup);
		}
		return found;
	}
}
