/*
 * Checks how LDAPConfig reads its configuration: loading the shipped resource files by name, and
 * building settings for each domain from flat properties. Each read replaces the static state that
 * allowDomain, getConfig, the global flags and the SMB controller reflect. Each assertion
 * therefore holds only for the latest read in the same test. The properties helper always supplies
 * a domain controller and adds the pairs it is given.
 */
package sk.garlator.ntlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

import sk.garlator.ntlm.jcifs.jira.NTLMWebHelper;
import sk.garlator.ntlm.jcifs.jira.SMBHelper;

/**
 * LDAPConfig reading the shipped files and the rules of its keys.
 */
public class LDAPConfigTest
{
    /**
     * Pairs come as name, value; the controller is set first, so a pair can still override it.
     */
    private static Properties properties(String... pairs)
    {
        Properties properties = new Properties();
        properties.setProperty("domainController", "127.0.0.1");
        for (int i = 0; i < pairs.length; i += 2)
        {
            properties.setProperty(pairs[i], pairs[i + 1]);
        }
        return properties;
    }

    @Test
    public void shippedConfigurationsLoad()
    {
        assertTrue(LDAPConfig.read("ntlm-login.properties"));
        assertTrue(LDAPConfig.allowDomain("CORP"));
        assertFalse(LDAPConfig.allowDomain("OTHER"));
        assertTrue(LDAPConfig.isTrue(LDAPConfig.getConfig("CORP"), "autoCreate"));
        assertEquals("jira-users", LDAPConfig.getConfig("CORP").getProperty("requiredJIRAGroup"));
        assertTrue(LDAPConfig.isCheckLDAP());
        assertFalse(LDAPConfig.isStripDomain() || LDAPConfig.isForceDomain() || LDAPConfig.isReadonlyUser());
        // Reading the file also set the SMB domain controller.
        assertEquals("127.0.0.1", SMBHelper.getDC().getHostAddress());

        assertTrue(LDAPConfig.read("ajp-login.properties"));
        assertFalse(LDAPConfig.isCheckLDAP());
        assertTrue(LDAPConfig.isReadonlyUser());

        // A missing resource, and a configuration holding nothing but a controller, both make the
        // read return false.
        assertFalse(LDAPConfig.read("missing.properties"));
        assertFalse(LDAPConfig.readConfiguration(properties()));
    }

    @Test
    public void domainKeysComeFirstQuotesAreStrippedAndDefaultsFilled()
    {
        // The domain list is trimmed and upper-cased and the blank entry skipped; a key prefixed
        // with a domain name, in any case, overrides the plain key for that domain, so CORP gets
        // its base without the quotes and DEV keeps the plain one.
        assertTrue(LDAPConfig.readConfiguration(properties("domains", "corp.example.com, ,dev",
                "java.naming.provider.url", "ldap://127.0.0.1:10389", "searchBase", "DC=plain",
                "corp.searchBase", "'DC=corp'", "DEV.emailAttribute", "\"\"", "dev.fullnameattribute", "cn",
                "java.naming.security.credentials", "unused", "stripDomain", "yes", "forceDomain", " ",
                "checkLDAP", "false", "autoCreate", "On")));
        Properties corp = LDAPConfig.getConfig("CORP");
        Properties dev = LDAPConfig.getConfig("DEV");
        assertEquals("DC=corp", corp.getProperty("searchBase"));
        assertEquals("DC=plain", dev.getProperty("searchBase"));
        assertEquals("sAMAccountName", corp.getProperty("uidAttribute"));
        assertEquals("displayName", corp.getProperty("fullNameAttribute"));
        assertEquals("cn", dev.getProperty("fullNameAttribute"));
        assertEquals("mail", corp.getProperty("emailAttribute"));
        // An empty quoted value leaves the attribute unset instead of taking the default mail.
        assertNull(dev.getProperty("emailAttribute"));
        // The JNDI authentication mode and referral handling get defaults when not given.
        assertEquals("simple", corp.getProperty("java.naming.security.authentication"));
        assertEquals("follow", corp.getProperty("java.naming.referral"));
        // credentials only come with a principal
        assertNull(corp.getProperty("java.naming.security.credentials"));
        assertTrue(LDAPConfig.isTrue(corp, "autoCreate"));
        // isTrue accepted "On" for autoCreate but refuses "1".
        assertFalse(LDAPConfig.isTrue(properties("flag", "1"), "flag"));
        // only "true" counts for the global flags, and a blank forced domain is none
        assertFalse(LDAPConfig.isStripDomain() || LDAPConfig.isForceDomain() || LDAPConfig.isCheckLDAP());
        // Domain names are stored upper-case and looked up as given, so a lower-case name finds
        // nothing.
        assertNull(LDAPConfig.getConfig("corp"));
    }

    @Test
    public void providerUrlWithoutSearchBaseDropsTheDomain()
    {
        // CORP has its own provider URL but no search base of its own, so it is dropped; DEV
        // stays, though its search base then reads as null.
        assertTrue(LDAPConfig.readConfiguration(properties("domains", "CORP,DEV",
                "CORP.java.naming.provider.url", "ldap://127.0.0.1:10389", "DEV.searchBase", "DC=dev")));
        assertFalse(LDAPConfig.allowDomain("CORP"));
        assertTrue(LDAPConfig.allowDomain("DEV"));
        assertNull(LDAPConfig.getConfig("DEV").getProperty("searchBase"));
        // the only domain left is the default one
        assertEquals("DEV", NTLMWebHelper.defaultDomain);

        // With its only domain dropped, the read returns false.
        assertFalse(LDAPConfig.readConfiguration(properties("domains", "CORP",
                "java.naming.provider.url", "ldap://127.0.0.1:10389")));
        assertFalse(LDAPConfig.allowDomain("CORP"));
    }
}
