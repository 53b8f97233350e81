/*
 * The request interceptor as the main filter builds it, run with the intercepts that follow
 * LICENSE in INTERCEPT_ORDER, and the main filter's end of a successful login: what a test can
 * reach behind the licence stand-in's refusal.
 */
package org.obredor.atlaskerb.intercept.filter;

import com.atlassian.sal.api.web.context.HttpContext;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;

import java.lang.reflect.Method;
import java.util.List;

import org.obredor.atlaskerb.RequireAdminServletDependencyBucket;
import org.obredor.atlaskerb.cache.LastUserAgentsCache;
import org.obredor.atlaskerb.diagnostics.AuditLogFacade;
import org.obredor.atlaskerb.diagnostics.FailureListener;
import org.obredor.atlaskerb.intercept.model.Intercept;
import org.obredor.atlaskerb.intercept.model.InterceptResult;
import org.obredor.atlaskerb.saml.SsoScriptLoginHookUrlReadingCondition;
import org.obredor.atlaskerb.wrapper.webresource.WebResourceManagerWrapper;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import standin.StandinHost;

/**
 * Takes the interceptor's collaborators from a started host's beans, so it may only be built after
 * StandinHost.start. One instance serves a whole test class.
 */
final class BehindTheLicence {

    /**
     * The main filter's own order list, read directly so that these tests follow any reordering of
     * intercepts.
     */
    private static final List<Intercept> ORDER = AtlasKerberosMainAuthFilter.INTERCEPT_ORDER;
    /**
     * A subList view that starts one past LICENSE and runs to the end of INTERCEPT_ORDER; it is
     * not a copy. If LICENSE were absent, indexOf would give -1 and the view would be the whole
     * list.
     */
    static final List<Intercept> AFTER_LICENCE = ORDER.subList(ORDER.indexOf(Intercept.LICENSE) + 1, ORDER.size());

    private final StandinHost host;
    private final RequestInterceptor interceptor;

    BehindTheLicence(StandinHost host) {
        this.host = host;
        interceptor = new RequestInterceptor(host.getBean(HttpContext.class), host.getBean(FailureListener.class),
                host.getBean(AuditLogFacade.class), host.getBean(RequireAdminServletDependencyBucket.class),
                host.getBean(SsoScriptLoginHookUrlReadingCondition.class));
    }

    /**
     * Wraps the Spring mocks in the plug-in's facades and runs only the intercepts in order, in
     * that sequence. The response mock collects whatever the intercepts write.
     */
    InterceptResult intercept(MockHttpServletRequest req, MockHttpServletResponse res, List<Intercept> order) {
        return interceptor.intercept(HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(res), order);
    }

    /**
     * Builds a new filter on each call from the same host beans, so no filter state carries over
     * between uses.
     */
    AtlasKerberosMainAuthFilter filter() {
        return new AtlasKerberosMainAuthFilter(host.getBean(HttpContext.class), host.getBean(WebResourceManagerWrapper.class),
                host.getBean(FailureListener.class), host.getBean(AuditLogFacade.class), host.getBean(RequireAdminServletDependencyBucket.class),
                host.getBean(SsoScriptLoginHookUrlReadingCondition.class), host.getBean(LastUserAgentsCache.class));
    }

    /** Finishes the intercepts' login as the main filter does once they have run. */
    void finishLogin(MockHttpServletRequest req, InterceptResult result) throws Exception {
        // finishLogin is private to the filter, so it is looked up by its exact parameter types
        // and opened with setAccessible. If that signature changes, getDeclaredMethod throws
        // NoSuchMethodException and the calling test fails.
        Method finishLogin = AtlasKerberosMainAuthFilter.class.getDeclaredMethod("finishLogin", HttpServletRequestFacade.class,
                HttpServletResponseFacade.class, FilterChainFacade.class, InterceptResult.class);
        finishLogin.setAccessible(true);
        // The response and chain are new mocks that are then thrown away, so callers can only
        // observe effects on the request, its session and the host, such as failed-attempt counts.
        // Errors from inside finishLogin arrive wrapped in InvocationTargetException.
        finishLogin.invoke(filter(), HttpServletRequestFacade.of(req), HttpServletResponseFacade.of(new MockHttpServletResponse()),
                new FilterChainFacade(new MockFilterChain()), result);
    }
}
