package com.atlassian.core.user;

import com.opensymphony.user.EntityNotFoundException;
import com.opensymphony.user.Group;
import com.opensymphony.user.UserManager;

/**
 * Stand-in for the atlassian-core class that JIRA hands the filters: OSUser groups by name.
 */
public class GroupUtils
{
    public static Group getGroup(String name)
    {
        try
        {
            return UserManager.getInstance().getGroup(name);
        }
        catch (EntityNotFoundException e)
        {
            return null;
        }
    }
}
