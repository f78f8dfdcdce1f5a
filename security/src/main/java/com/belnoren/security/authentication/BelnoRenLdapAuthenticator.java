package com.belnoren.security.authentication;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.OperationNotSupportedException;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapEncoder;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.ppolicy.PasswordPolicyControl;
import org.springframework.security.ldap.ppolicy.PasswordPolicyControlExtractor;
import org.springframework.util.Assert;

/**
 * Authenticates a user by performing a bind operation using the user's own credentials.
 * <p>
 * {@link BelnoRenLdapAuthenticator} authenticates by:
 * <ol>
 * <li>Building the LDAP bind DN for the current DN pattern. See: {@link #getUserDns(String)}</li>
 * <li>Using this DN as the username to bind as. See: {@link #bindWithDnPattern(String, String, String)}</li>
 * <li>Retrieving the attributes of the bound user. See: {@link #bindWithDn(String, String, String)}</li>
 * <li>...see {@link #authenticate(Authentication)}...</li>
 * </ol>
 * </p>
 * 
 * @see BindAuthenticator
 */
public class BelnoRenLdapAuthenticator extends BindAuthenticator
{

    private static final Log logger = LogFactory.getLog(BelnoRenLdapAuthenticator.class);
    /**
     * Stays null until setUserDnPatterns is called, and getUserDns then returns no DNs.
     */
    private MessageFormat[] userDnFormat = null;
    private String[] altBindIdSearchBases;
    /**
     * MessageFormat pattern whose {0} receives the filter-encoded username.
     */
    private String altBindIdFilter;
    private String altBindAttribute;
    /**
     * This URL and the manager credentials serve only the alternate bind id lookup, apart from the
     * context source.
     */
    private String ldapUrl;
    private String ldapManager;
    private String ldapPassword;

    /**
     * Create an authenticator that uses the supplied <tt>BaseLdapPathContextSource</tt> to obtain the connection.
     * 
     * @param contextSource
     */
    public BelnoRenLdapAuthenticator(BaseLdapPathContextSource contextSource)
    {
        super(contextSource);
    }

    @Override
    public void afterPropertiesSet() throws Exception
    {
        // Replaces the inherited check, because the DN patterns are kept in this class's own
        // userDnFormat.
        Assert.isTrue(userDnFormat != null || getUserSearch() != null,
                        "Either an LdapUserSearch or DN pattern (or both) must be supplied.");
    }

    @Override
    public DirContextOperations authenticate(Authentication authentication)
    {
        DirContextOperations user = null;
        Assert.isInstanceOf(UsernamePasswordAuthenticationToken.class,
                        authentication,
                        "Can only process UsernamePasswordAuthenticationToken objects");

        String username = authentication.getName();
        // Credentials of any type other than String throw ClassCastException here.
        String password = (String) authentication.getCredentials();

        logger.trace("Authenticating User:" + username);

        // Blank passwords are refused before any bind, since LDAP treats a bind with a DN and an
        // empty password as an unauthenticated bind that can succeed.
        if ((password == null) || (StringUtils.isBlank(password)))
        {
            throw new BadCredentialsException(messages.getMessage("BindAuthenticator.badCredentials", "Bad credentials"));
        }
        logger.trace("Password is not null.");
        // Patterns are tried in order and the first successful bind wins; a failed bind returns
        // null rather than throwing.
        for (String dn : getUserDns(username))
        {
            user = bindWithDnPattern(dn, username, password);
            // Leave the loop if authentication succeeded
            if (user != null)
            {
                logger.debug("User found from binding with DN: " + user.getNameInNamespace());
                break;
            }

        }
        // Otherwise, if there's a search filter, try and use it
        if ((user == null) && (getUserSearch() != null))
        {
            DirContextOperations userFromSearch = null;
            try
            {
                // An unknown user gets the same bad-credentials error as a wrong password, so the
                // two cannot be told apart.
                userFromSearch = getUserSearch().searchForUser(username);
            }
            catch (IncorrectResultSizeDataAccessException notFound)
            {
                throw new BadCredentialsException(messages.getMessage("BindAuthenticator.badCredentials", "Bad credentials"));
            }

            // bindWithDn prepends the base path, so the DN passed must be relative to the context
            // source base.
            user = bindWithDn(userFromSearch.getDn().toString(), username, password);
            if (user != null)
            {
                logger.debug("User found from user search: " + user.getNameInNamespace());
            }

        }

        if (user == null)
        {
            throw new BadCredentialsException(messages.getMessage("BindAuthenticator.badCredentials", "Bad credentials"));
        }
        return user;

    }

    /**
     * Binds as the given DN with the password, in a context of its own: the context source keeps its own DN and
     * password, so that it can be shared with the user search and other logins.
     * 
     * @param userDnStr
     * @param username
     * @param password
     * @return the bound user, or null if the bind failed
     */
    private DirContextOperations bindWithDnPattern(String userDnStr, String username, String password)
    {
        return bindWithDn(userDnStr, username, password);
    }

    private DirContextOperations bindWithDn(String userDnStr, String username, String password)
    {
        BaseLdapPathContextSource ctxSource = (BaseLdapPathContextSource) getContextSource();
        // userDn is relative; fullDn is used for the bind. For example, base "dc=example,dc=edu"
        // and "uid=jdoe,ou=people" give "uid=jdoe,ou=people,dc=example,dc=edu". Attributes are
        // read with the relative DN on the bound context.
        DistinguishedName userDn = new DistinguishedName(userDnStr);
        DistinguishedName fullDn = new DistinguishedName(userDn);
        fullDn.prepend(ctxSource.getBaseLdapPath());

        logger.debug("Attempting to bind as " + fullDn);

        DirContext ctx = null;

        try
        {
            ctx = ctxSource.getContext(fullDn.toString(), password);

            // Check for password policy control
            PasswordPolicyControl ppolicy = PasswordPolicyControlExtractor.extractControl(ctx);
            Attributes attrs = ctx.getAttributes(userDn, getUserAttributes());
            DirContextAdapter result = new DirContextAdapter(attrs, userDn, ctxSource.getBaseLdapPath());
            if (ppolicy != null)
            {
                // The control is stored under its own ID, so later steps can find it among the
                // user's attributes.
                result.setAttributeValue(ppolicy.getID(), ppolicy);
            }
            logger.trace("Result of Bind: " + result.toString());
            return result;
        }
        catch (NamingException e)
        {
            logger.trace("org.springframework.ldap.NamingException thrown:" + e.getMessage());
            e.printStackTrace();
            // Only a rejected bind or an unsupported operation is handed to handleBindException;
            // the method then returns null so the next DN can be tried. Other failures propagate.
            if ((e instanceof AuthenticationException) || (e instanceof OperationNotSupportedException))
            {
                logger.trace("AuthenticationExecption or OperationNotSupportedExeption.");
                logger.trace("Handling Bind Exception.");
                handleBindException(userDnStr, username, e);
            }
            else
            {
                // Rethrow org.springframework.ldap.NamingException
                throw e;
            }
        }
        catch (javax.naming.NamingException e)
        {
            logger.trace("javax.naming.NamingException: " + e.getMessage());
            e.printStackTrace();
            // This will be a javax.naming.NamingException which needs converting
            throw LdapUtils.convertLdapException(e);
        }
        finally
        {
            // The context is closed on every path, including success, after the attributes have
            // been read.
            LdapUtils.closeContext(ctx);
        }
        logger.trace("Returning Null.");
        return null;
    }

    /**
     * Formats each of the <tt>userDnPatterns</tt> with a single argument: the alternate bind id if one is found,
     * otherwise the supplied username. This allows a pattern such as
     * <tt>&quot;username=\{0\},ou=mycompany,dc=com&quot;</tt> with a username such as "joe" to be mapped to the DN "username=joe,ou=..."
     * 
     * @see MessageFormat
     * @return a list of user DNs for the user as derived from the pattern supplied in {@link #setUserDnPatterns(String [])}.
     */
    protected List<String> getUserDns(String username)
    {
        if (userDnFormat == null)
        {
            return Collections.emptyList();
        }
        // The alternate id, when found, replaces the username in every pattern. For example,
        // "uid={0},ou=people" with "jdoe" gives "uid=jdoe,ou=people".
        String[] args = null;
        String alternateBindId = getAlternateBindId(username);
        // escape the name so that it cannot alter the DN
        if (alternateBindId != null)
        {
            args = new String[] { LdapEncoder.nameEncode(alternateBindId) };
        }
        else
        {
            args = new String[] { LdapEncoder.nameEncode(username) };
        }
        List<String> userDns = new ArrayList<String>(userDnFormat.length);
        // MessageFormat is not thread-safe, and these instances are shared by concurrent logins.
        synchronized (userDnFormat)
        {
            for (int i = 0; i < userDnFormat.length; i++)
            {
                userDns.add(userDnFormat[i].format(args));
            }
        }
        logger.trace("UserDns: " + userDns);

        return userDns;
    }

    /**
     * Looks up the user binding id from anything searchable in the directory.
     * 
     * @param username the login name of the user
     * @return the value of the alternate bind attribute of the first entry found in the search bases with the
     *         alternate bind id filter, or null if the lookup is not configured, nothing is found or the search fails.
     */
    protected String getAlternateBindId(String username)
    {
        // All four settings are required; the manager credentials are optional.
        if (altBindIdSearchBases == null || altBindAttribute == null || altBindIdFilter == null || ldapUrl == null)
        {
            logger.debug("Alternate bind id not configured for use.");
            logger.debug("If you want to use it, you must include an alternate bind id search base, attribute, filter, and URL.");
            return null;
        }

        logger.debug("Getting alternate bind id for [" + username + "]");
        logger.debug("ldapUrl = " + ldapUrl);
        logger.debug("altBindIdSearchBases = " + Arrays.asList(altBindIdSearchBases));
        logger.debug("altBindAttribute = " + altBindAttribute);
        logger.debug("altBindIdFilter = " + altBindIdFilter);

        Hashtable<String, String> env = new Hashtable<String, String>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, ldapUrl);
        // A simple bind needs both manager and password; with either missing the search runs
        // anonymously.
        if (ldapManager != null && ldapPassword != null)
        {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, ldapManager);
            env.put(Context.SECURITY_CREDENTIALS, ldapPassword);
        }
        else
        {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }

        DirContext ctx = null;
        NamingEnumeration<SearchResult> results = null;
        try
        {
            ctx = new InitialDirContext(env);
            SearchControls ctls = new SearchControls();
            // Only the alternate bind attribute is fetched.
            ctls.setReturningAttributes(new String[] { altBindAttribute });
            SearchResult result = null;
            // escape the username so it cannot alter the search filter
            String filter = MessageFormat.format(altBindIdFilter, new Object[] { LdapEncoder.filterEncode(username) });

            // Bases are searched in order and only the first entry of the first base with a match
            // is used. An entry lacking the attribute ends in the catch, so the result is null.
            for (String base : altBindIdSearchBases)
            {
                results = ctx.search(base, filter, ctls);
                if (results.hasMore())
                {
                    result = results.next();
                    Attribute attr = result.getAttributes().get(altBindAttribute);
                    String altBindId = (String) attr.get();
                    logger.debug("Alternate bind id [" + altBindId + "] found with filter [" + filter + "] in search base: " + base);
                    // Returning here still runs the finally block, which closes the results and
                    // the context.
                    return altBindId;
                }
                else
                {
                    logger.debug("No alternate bind id results with filter [" + filter + "] in search base: " + base);
                }
            }
        }
        catch (Exception e)
        {
            // a failed lookup falls back to binding with the username
        }
        finally
        {
            // the results left open would keep the connection of the context open
            try
            {
                if (results != null)
                {
                    results.close();
                }
            }
            catch (javax.naming.NamingException e)
            {
                logger.debug("Could not close the alternate bind id search results.", e);
            }
            LdapUtils.closeContext(ctx);
        }

        return null;
    }

    /**
     * Sets the array of DN patterns against which to match the user's login name. Each pattern is formatted with
     * {@link MessageFormat}, where the placeholder '{0}' is replaced by the alternate bind id or the username.
     * 
     * @param dnPattern an array of DN patterns
     */
    @Override
    public void setUserDnPatterns(String[] dnPattern)
    {
        Assert.notNull(dnPattern, "The array of DN patterns cannot be set to null");
        // Each call replaces all patterns. MessageFormat treats a single quote as a quote
        // character, so a literal apostrophe must be doubled.
        this.userDnFormat = new MessageFormat[dnPattern.length];
        for (int i = 0; i < dnPattern.length; i++)
        {
            userDnFormat[i] = new MessageFormat(dnPattern[i]);
        }
    }

    public void setAltBindIdSearchBase(String altBindIdSearchBase)
    {
        if (altBindIdSearchBase != null)
        {
            // Bases are separated by "/", so "ou=people,dc=x/ou=staff,dc=x" gives two bases; null
            // keeps the previous value.
            String[] altBindIdSearchBases = altBindIdSearchBase.split("/");
            logger.debug("altBindIdSearchBases = " + Arrays.asList(altBindIdSearchBases));
            this.altBindIdSearchBases = altBindIdSearchBases;
        }
    }

    public void setAltBindIdFilter(String altBindIdFilter)
    {
        this.altBindIdFilter = altBindIdFilter;
    }

    public void setAltBindAttribute(String altBindAttribute)
    {
        this.altBindAttribute = altBindAttribute;
    }

    public void setLdapUrl(String ldapUrl)
    {
        this.ldapUrl = ldapUrl;
    }

    public void setLdapManager(String ldapManager)
    {
        this.ldapManager = ldapManager;
    }

    public void setLdapPassword(String ldapPassword)
    {
        this.ldapPassword = ldapPassword;
    }
}
