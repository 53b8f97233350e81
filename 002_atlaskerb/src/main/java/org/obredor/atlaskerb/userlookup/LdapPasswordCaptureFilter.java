/*
 * Runs on the host's user-directory admin pages and keeps the bind password an administrator
 * saves for an LDAP directory, encrypted in the directory's ksso.ldapPassword attribute, because
 * the host shows it to the plug-in only encrypted. UserNameLookup binds with that copy.
 */
package org.obredor.atlaskerb.userlookup;

import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.FilterConfigFacade;
import com.kantegasso.servlet.FilterFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.io.IOException;

import javax.inject.Inject;

import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.hostapp.HostAppFactory;

public class LdapPasswordCaptureFilter extends FilterFacade {

    private final HostApp hostApp;

    @Inject
    public LdapPasswordCaptureFilter(HostAppFactory hostAppFactory) {
        this.hostApp = hostAppFactory.getInstance();
    }

    @Override
    public void initKssoFilter(FilterConfigFacade filterConfig) {
        // nothing to initialize
    }

    @Override
    public void doFilterKsso(HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain) throws IOException {
        if (hostApp.isLdapPasswordCaptureRequest(req)) {
            hostApp.storeLdapPassword(req);
        }
        chain.doFilterKsso(req, res);
    }
}
