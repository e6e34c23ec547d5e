package com.atlassian.core.user;

import com.opensymphony.user.DuplicateEntityException;
import com.opensymphony.user.ImmutableException;
import com.opensymphony.user.User;
import com.opensymphony.user.UserManager;

/**
 * Stand-in for the atlassian-core class that JIRA hands the filters: creates OSUser users.
 */
public class UserUtils
{
    public static User createUser(String name, String password, String email, String fullName)
            throws DuplicateEntityException, ImmutableException
    {
        User user = UserManager.getInstance().createUser(name);
        user.setPassword(password);
        if (email != null)
        {
            user.setEmail(email);
        }
        if (fullName != null)
        {
            user.setFullName(fullName);
        }
        return user;
    }
}
