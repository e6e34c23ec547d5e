package com.atlassian.seraph.controller;

/**
 * Stand-in for the Seraph interface that JIRA hands the filters: whether security is on.
 */
public interface SecurityController
{
    boolean isSecurityEnabled();
}
