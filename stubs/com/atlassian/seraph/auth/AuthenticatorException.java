package com.atlassian.seraph.auth;

/**
 * Stand-in for the Seraph exception that JIRA hands the filters: a login that could not be tried.
 */
public class AuthenticatorException extends Exception
{
    public AuthenticatorException(String message)
    {
        super(message);
    }
}
