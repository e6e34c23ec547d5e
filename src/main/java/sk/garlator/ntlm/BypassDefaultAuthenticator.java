package sk.garlator.ntlm;

import com.atlassian.core.util.RandomGenerator;
import com.atlassian.seraph.auth.DefaultAuthenticator;
import com.atlassian.seraph.config.SecurityConfig;

import java.security.Principal;
import java.util.HashMap;

/**
 * Purpose of this class is to BYPASS the login with username/password
 * i.e. authenticate user
 * 
 * since authentication has been done by the HTTP ident (persistent HTTP connection)
 */
@SuppressWarnings("unchecked")
public class BypassDefaultAuthenticator
        extends DefaultAuthenticator
{

    public static final long serialVersionUID = 537200643L;
    /**
     * random 256 char to be used AS "NO PASSWORD"
     */
    public static final String NO_PASSWORD = RandomGenerator.randomString(256);

    /**
     * constructor : important initialization
     */
    public BypassDefaultAuthenticator(final SecurityConfig _security)
    {
        // Passes an empty parameter map, so the base authenticator runs with no init parameters.
        init(new HashMap(), _security);
    }

    /**
     * AUTHENTICATES a user. the authentication is automatic
     */
    @Override
    protected boolean authenticate(final Principal _user, final String _password)
    {
        // Reference comparison on purpose: only callers holding this exact String instance get in
        // without a password check.
        if (_password == NO_PASSWORD)
        {
            return true;
        }
        // an equal but not identical string did not come from this class: reject it
        if (_password.equals(NO_PASSWORD))
        {
            return false;
        }
        // default auth
        return super.authenticate(_user, _password);
    }
}
