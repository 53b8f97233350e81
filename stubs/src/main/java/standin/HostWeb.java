/*
 * Stand-in for the host's per-request web services: SAL's HttpContext (the request the thread
 * serves, set by the host's first filter), the XSRF token accessor and validator (a random token
 * kept in the session), the LoginUriProvider, and the web-resource manager, which collects the
 * web resources required while a request runs: those named by requireResource and the
 * descriptor's resources in the page's contexts, each only when its conditions pass.
 */
package standin;

import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugin.webresource.condition.UrlReadingCondition;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.sal.api.xsrf.XsrfTokenAccessor;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class HostWeb implements HttpContext, XsrfTokenAccessor, XsrfTokenValidator, LoginUriProvider, WebResourceManager {

    private static final String XSRF_SESSION_KEY = "atl.xsrf.token";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
    private final ThreadLocal<Set<String>> required = new ThreadLocal<>();
    /** The descriptor's web resources by complete key, with their conditions made ready. */
    private final Map<String, WebResource> webResources = new LinkedHashMap<>();

    /** The descriptor's web items, with their conditions made ready. */
    private final List<WebResource> webItems = new ArrayList<>();

    /**
     * Called by the host when the plug-in is loaded; makes each condition of the web resources and
     * web items with the factory and inits it.
     */
    public void loadWebResources(PluginDescriptor descriptor, Function<String, Object> conditionFactory) {
        List<PluginDescriptor.Module> modules = new ArrayList<>(descriptor.webResources);
        modules.addAll(descriptor.webItems);
        for (PluginDescriptor.Module module : modules) {
            List<Object> conditions = new ArrayList<>();
            for (PluginDescriptor.ConditionSpec spec : module.conditions) {
                Object condition = conditionFactory.apply(spec.className);
                if (condition instanceof Condition) {
                    ((Condition) condition).init(spec.params);
                } else if (condition instanceof UrlReadingCondition) {
                    ((UrlReadingCondition) condition).init(spec.params);
                } else {
                    throw new IllegalArgumentException(spec.className + " is not a condition");
                }
                conditions.add(condition);
            }
            if (descriptor.webItems.contains(module)) {
                webItems.add(new WebResource(module, conditions));
            } else {
                webResources.put(descriptor.key + ":" + module.key, new WebResource(module, conditions));
            }
        }
    }

    /** The web items of a section whose conditions pass for the current request. */
    public List<PluginDescriptor.Module> getWebItems(String section) {
        List<PluginDescriptor.Module> result = new ArrayList<>();
        for (WebResource item : webItems) {
            if (item.module.section.equals(section) && item.passes(getRequest())) {
                result.add(item.module);
            }
        }
        return result;
    }

    public PluginDescriptor.Module getWebResource(String completeKey) {
        WebResource resource = webResources.get(completeKey);
        return resource == null ? null : resource.module;
    }

    /** Marks the start of a request on this thread. */
    public void enter(HttpServletRequest req) {
        request.set(req);
        required.set(new LinkedHashSet<>());
    }

    /** Marks the end of the request on this thread. */
    public void exit() {
        request.remove();
        required.remove();
    }

    @Override
    public HttpServletRequest getRequest() {
        return request.get();
    }

    @Override
    public void requireResource(String moduleCompleteKey) {
        Set<String> keys = required.get();
        if (keys != null) {
            keys.add(moduleCompleteKey);
        }
    }

    /**
     * The complete keys of the web resources the current page includes: those required so far and
     * the descriptor's resources in one of the page's contexts, in that order, each only when its
     * conditions pass. Keys the descriptor does not know are the host's own and are kept.
     */
    public List<String> getRequiredResources(List<String> pageContexts) {
        Set<String> keys = new LinkedHashSet<>(required.get() == null ? Set.of() : required.get());
        webResources.forEach((key, r) -> {
            if (r.module.contexts.stream().anyMatch(pageContexts::contains)) {
                keys.add(key);
            }
        });
        List<String> result = new ArrayList<>();
        for (String key : keys) {
            WebResource r = webResources.get(key);
            if (r == null || r.passes(getRequest())) {
                result.add(key);
            }
        }
        return result;
    }

    @Override
    public String getXsrfToken(HttpServletRequest req, HttpServletResponse res, boolean create) {
        HttpSession session = req.getSession(create);
        if (session == null) {
            return null;
        }
        String token = (String) session.getAttribute(XSRF_SESSION_KEY);
        if (token == null && create) {
            byte[] bytes = new byte[20];
            RANDOM.nextBytes(bytes);
            token = java.util.HexFormat.of().formatHex(bytes);
            session.setAttribute(XSRF_SESSION_KEY, token);
        }
        return token;
    }

    @Override
    public String getXsrfParameterName() {
        return "atl_token";
    }

    @Override
    public boolean validateFormEncodedToken(HttpServletRequest req) {
        String token = getXsrfToken(req, null, false);
        return token != null && token.equals(req.getParameter(getXsrfParameterName()));
    }

    @Override
    public URI getLoginUri(URI returnUri) {
        String next = returnUri == null ? "" : "?next=" + URLEncoder.encode(returnUri.toString(), StandardCharsets.UTF_8);
        HttpServletRequest req = getRequest();
        return URI.create((req == null ? "" : req.getContextPath()) + "/login" + next);
    }

    private static final class WebResource {
        final PluginDescriptor.Module module;
        final List<Object> conditions;

        WebResource(PluginDescriptor.Module module, List<Object> conditions) {
            this.module = module;
            this.conditions = conditions;
        }

        /** A URL-reading condition first writes its parameters, then decides from them alone. */
        boolean passes(HttpServletRequest req) {
            for (int i = 0; i < conditions.size(); i++) {
                Object condition = conditions.get(i);
                boolean display;
                if (condition instanceof Condition) {
                    Map<String, Object> context = new HashMap<>();
                    context.put("request", req);
                    display = ((Condition) condition).shouldDisplay(context);
                } else {
                    Map<String, String> query = new LinkedHashMap<>();
                    ((UrlReadingCondition) condition).addToUrl(query::put);
                    display = ((UrlReadingCondition) condition).shouldDisplay(query::get);
                }
                if (display == module.conditions.get(i).invert) {
                    return false;
                }
            }
            return true;
        }
    }
}
