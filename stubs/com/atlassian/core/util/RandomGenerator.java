package com.atlassian.core.util;

import java.security.SecureRandom;

/**
 * Stand-in for the atlassian-core class that JIRA hands the filters: random strings.
 */
public class RandomGenerator
{
    private static final String CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String randomString(int length)
    {
        StringBuilder buffer = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            buffer.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
        }
        return buffer.toString();
    }
}
