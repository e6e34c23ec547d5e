/*
 * Starts an in-memory LDAP server on the loopback address with a small tree: the domain root, a
 * Staff unit and two users whose memberOf values name groups. The schema is switched off, so the
 * "user" object class and attributes such as sAMAccountName are accepted without definitions. The
 * DN constants let tests compare what lookups return. Callers shut the returned server down after
 * use, since each start binds the same fixed port.
 */
package sk.garlator;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;

/**
 * The tests' LDAP server: in memory on 127.0.0.1:10389, the port that ntlm-test.properties names.
 */
public class Directory
{
    public static final String BASE = "DC=corp,DC=example";
    public static final String JDOE = "CN=John Doe,OU=Staff," + BASE;
    public static final String JIRA_USERS = "CN=jira-users,OU=Groups," + BASE;

    public static InMemoryDirectoryServer start() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.setSchema(null);
        // An extra DN that clients can bind with a password, besides anonymous access.
        config.addAdditionalBindCredentials("CN=jira," + BASE, "ldap-secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getByName("127.0.0.1"), 10389, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: domain", "dc: corp");
        server.add("dn: OU=Staff," + BASE, "objectClass: organizationalUnit", "ou: Staff");
        // jdoe has two groups and ann one other group; the group entries themselves are never
        // added, only named in memberOf.
        server.add("dn: " + JDOE, "objectClass: user", "sAMAccountName: jdoe", "displayName: John Doe",
                "mail: jdoe@corp.example", "memberOf: " + JIRA_USERS, "memberOf: CN=Developers,OU=Groups," + BASE);
        server.add("dn: CN=Ann Other,OU=Staff," + BASE, "objectClass: user", "sAMAccountName: ann",
                "displayName: Ann Other", "mail: ann@corp.example", "memberOf: CN=Sales,OU=Groups," + BASE);
        // All entries are added before listening starts, so no client sees a partial tree.
        server.startListening();
        return server;
    }
}
