/*
 * Part of the stand-in host: its two servlet filters. ContextFilter runs first on every request
 * and makes the request known to HttpContext and the web-resource manager. LoginFilter runs after
 * the plug-in's filters and is the host's own login handling: a request of a logged-in session,
 * or a REST or SCM request with a right Basic password, reports that user as its remote user; a
 * wrong Basic password gets 401.
 */
package standin;

import com.atlassian.bitbucket.user.ApplicationUser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.context.SecurityContextHolder;

public final class HostFilters {

    private HostFilters() {
    }

    public static final class ContextFilter implements Filter {
        private final HostWeb web;

        public ContextFilter(HostWeb web) {
            this.web = web;
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            if (web.getRequest() != null) {
                // A forward or include inside a request keeps the request's context.
                chain.doFilter(req, res);
                return;
            }
            web.enter((HttpServletRequest) req);
            try {
                chain.doFilter(req, res);
            } finally {
                web.exit();
                SecurityContextHolder.clearContext();
            }
        }
    }

    public static final class LoginFilter implements Filter {
        private final HostUsers users;

        public LoginFilter(HostUsers users) {
            this.users = users;
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            ApplicationUser user = users.getSessionUser(request.getSession(false));
            String authorization = request.getHeader("Authorization");
            String path = request.getRequestURI().substring(request.getContextPath().length());
            boolean api = path.startsWith("/rest/") || path.startsWith("/scm/");
            if (user == null && request.getRemoteUser() == null && api && authorization != null && authorization.startsWith("Basic ")) {
                String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                user = users.checkPassword(credentials[0], credentials.length > 1 ? credentials[1] : "");
                if (user == null) {
                    HttpServletResponse response = (HttpServletResponse) res;
                    response.setHeader("WWW-Authenticate", "Basic realm=\"Atlassian Bitbucket\"");
                    response.sendError(401, "Authentication failed");
                    return;
                }
            }
            chain.doFilter(user == null || request.getRemoteUser() != null ? req : new UserRequest(request, user), res);
        }
    }

    /** A request that reports the host's logged-in user. */
    static final class UserRequest extends HttpServletRequestWrapper {
        private final ApplicationUser user;

        UserRequest(HttpServletRequest request, ApplicationUser user) {
            super(request);
            this.user = user;
        }

        @Override
        public String getRemoteUser() {
            return user.getName();
        }

        @Override
        public Principal getUserPrincipal() {
            return user;
        }
    }
}
