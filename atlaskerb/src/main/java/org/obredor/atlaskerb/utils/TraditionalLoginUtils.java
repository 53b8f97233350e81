/*
 * Whether a page's password login form is to be turned off: traditional login is prevented and
 * no user could be let through by an exception, since no directory allows traditional login and
 * no groups are configured for it (a user who may still log in needs the form).
 */
package org.obredor.atlaskerb.utils;

import com.kantegasso.servlet.http.HttpServletRequestFacade;

import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.hostapp.HostApp;
import org.obredor.atlaskerb.userlookup.UserLookupService;

public final class TraditionalLoginUtils {

    private TraditionalLoginUtils() {
    }

    public static boolean shouldTraditionalLoginBePreventedForThisPage(KerbConfManager kerbConfManager,
                                                                       UserLookupService userLookupService,
                                                                       HostApp hostApp,
                                                                       HttpServletRequestFacade req) {
        if (!kerbConfManager.isTraditionalLoginPrevented() || !hostApp.isPageWithLoginForm(req)) {
            return false;
        }
        java.util.List<?> directories = userLookupService.getCachedDirectoriesAllowingTraditionalLogin();
        return (directories == null || directories.isEmpty())
                && kerbConfManager.getTraditionalLoginAllowedGroups().isEmpty()
                && kerbConfManager.getTraditionalLoginBlockedGroups().isEmpty();
    }
}
