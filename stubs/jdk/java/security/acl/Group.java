package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

/**
 * Stand-in for the interface that the JVMs JIRA runs on had, and that OSUser's groups implement;
 * JDK 14 dropped it. Patched into java.base: --patch-module java.base=target/jdk-patch
 * --add-exports java.base/java.security.acl=ALL-UNNAMED.
 */
public interface Group extends Principal
{
    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
