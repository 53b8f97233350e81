/*
 * Searches one of the host's LDAP user directories directly, over JNDI, with that directory's own
 * connection settings (its ldap.* attributes), to find the username of the single user whose
 * attribute holds a given value. The bind password is the directory's; when the host shows it
 * only encrypted, the copy the plug-in captured when the admin saved the directory is used.
 */
package org.obredor.atlaskerb.userlookup;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserNameLookup {

    private static final Logger log = LoggerFactory.getLogger(UserNameLookup.class);

    private static final String DEFAULT_TIMEOUT_MILLIS = "10000";

    private final Map<String, String> attributes;
    private final HostApp hostApp;
    private final KerbConfManager kerbConfManager;

    public UserNameLookup(Map<String, String> directoryAttributes, HostApp hostApp, KerbConfManager kerbConfManager) {
        this.attributes = directoryAttributes;
        this.hostApp = hostApp;
        this.kerbConfManager = kerbConfManager;
    }

    /** The username of the Active Directory user whose userPrincipalName is given. */
    public String lookupUserNameFromUserPrincipalName(String userPrincipalName) {
        return lookupUserNameFromAttribute("userPrincipalName", userPrincipalName);
    }

    /**
     * The username of the Active Directory user whose sAMAccountName is the user part of
     * "user@REALM", for directories whose username attribute is another one.
     */
    public String lookupUserNameFromSamAccountNameAtRealm(String userPrincipalName) {
        String samAccountName = userPrincipalName.contains("@")
                ? userPrincipalName.substring(0, userPrincipalName.lastIndexOf('@')) : userPrincipalName;
        return lookupUserNameFromAttribute("sAMAccountName", samAccountName);
    }

    /**
     * The directory's username attribute of the one user, within the directory's user filter and
     * search base, whose ldapAttribute equals value. Null when no user or more than one matches, or
     * when the directory cannot be searched.
     */
    public String lookupUserNameFromAttribute(String ldapAttribute, String value) {
        if (StringUtils.isAnyBlank(ldapAttribute, value)) {
            return null;
        }
        String usernameAttribute = StringUtils.defaultIfBlank(attributes.get("ldap.user.username"), "sAMAccountName");
        // The value comes from a login; it is encoded unless the admin turned encoding off.
        String filterValue = kerbConfManager.isLdapFilterEncoding() ? escapeFilterValue(value) : value;
        String filter = "(&" + userFilter() + "(" + ldapAttribute + "=" + filterValue + "))";
        DirContext context = null;
        try {
            context = connect();
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            controls.setReturningAttributes(new String[]{usernameAttribute});
            controls.setCountLimit(2);
            List<String> usernames = new ArrayList<>();
            NamingEnumeration<SearchResult> results = context.search(userSearchBase(), filter, controls);
            try {
                while (results.hasMore()) {
                    Attribute username = results.next().getAttributes().get(usernameAttribute);
                    usernames.add(username == null ? null : String.valueOf(username.get()));
                }
            } catch (javax.naming.SizeLimitExceededException e) {
                usernames.add(null);
            }
            if (usernames.size() != 1) {
                log.debug("LDAP search {} under {} found {} users", filter, userSearchBase(), usernames.size());
                return null;
            }
            return usernames.get(0);
        } catch (NamingException e) {
            log.warn("Could not search the LDAP directory at {} for {}: {}", attributes.get("ldap.url"), filter, e.toString());
            return null;
        } finally {
            close(context);
        }
    }

    /** Opens a connection bound with the directory's bind user; the caller closes it. */
    public DirContext connect() throws NamingException {
        if (StringUtils.isBlank(attributes.get("ldap.url"))) {
            throw new NamingException("The directory has no LDAP URL (ldap.url)");
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, attributes.get("ldap.url"));
        env.put(Context.REFERRAL, "true".equals(attributes.get("ldap.referral")) ? "follow" : "ignore");
        env.put("com.sun.jndi.ldap.connect.timeout",
                StringUtils.defaultIfBlank(attributes.get("ldap.connection.timeout"), DEFAULT_TIMEOUT_MILLIS));
        env.put("com.sun.jndi.ldap.read.timeout",
                StringUtils.defaultIfBlank(attributes.get("ldap.read.timeout"), DEFAULT_TIMEOUT_MILLIS));
        String bindDn = attributes.get("ldap.userdn");
        if (StringUtils.isNotBlank(bindDn)) {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, bindDn);
            env.put(Context.SECURITY_CREDENTIALS, StringUtils.defaultString(hostApp.optionallyDecryptLdapPassword(
                    attributes.get("ldap.password"), attributes.get("ksso.ldapPassword"))));
        }
        return new InitialDirContext(env);
    }

    /** The additional user DN (ldap.user.dn) is relative to the base DN. */
    private String userSearchBase() {
        String baseDn = StringUtils.defaultString(attributes.get("ldap.basedn"));
        String userDn = attributes.get("ldap.user.dn");
        return StringUtils.isNotBlank(userDn) ? userDn + "," + baseDn : baseDn;
    }

    private String userFilter() {
        String filter = StringUtils.defaultIfBlank(attributes.get("ldap.user.filter"), "(objectClass=*)").trim();
        return filter.startsWith("(") ? filter : "(" + filter + ")";
    }

    /** RFC 4515: the value cannot widen or end the filter. */
    static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    private static void close(DirContext context) {
        if (context != null) {
            try {
                context.close();
            } catch (NamingException e) {
                log.debug("Could not close the LDAP connection", e);
            }
        }
    }
}
