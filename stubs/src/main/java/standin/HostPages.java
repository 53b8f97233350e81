/*
 * Part of the stand-in host: the host's own pages, just enough for the plug-in's jobs. /login is
 * a form posting j_username and j_password to /j_atl_security_check, which checks the password
 * and logs the session in; /j_atl_security_logout and /logout end the session; /account (the
 * user's own details, editable), /projects, /repos and /admin/users/view (system administrators)
 * are pages; /rest/api/1.0/admin/users is a REST resource. Every page names who is logged in and
 * lists the web resources required for it. /download/resources/KEY/NAME serves web-resource
 * files from the plug-in.
 */
package standin;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Dispatches each request in service by its path below the context path, after resolving the
 * remote user through HostUsers. Login and logout change the session, and the account and admin
 * pages read and update users in the in-memory Crowd. Every HTML page goes through page, which
 * asks HostWeb for the resources of atl.general, plus atl.admin under /admin. Unknown paths get
 * 404, and after login the redirect follows next only when it is a local path.
 */
public class HostPages extends HttpServlet {

    /** The paths this servlet is mapped to. */
    public static final List<String> PATHS = List.of("/login", "/j_atl_security_check", "/j_atl_security_logout", "/logout",
            "/account", "/projects", "/projects/*", "/repos", "/admin/users/view", "/rest/api/1.0/admin/users",
            "/download/resources/*", "/");

    private final HostUsers users;
    private final InMemoryCrowd crowd;
    private final HostWeb web;
    private final ClassLoader pluginLoader;

    public HostPages(HostUsers users, InMemoryCrowd crowd, HostWeb web, ClassLoader pluginLoader) {
        this.users = users;
        this.crowd = crowd;
        this.web = web;
        this.pluginLoader = pluginLoader;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        String method = req.getMethod();
        ApplicationUser user = remoteUser(req);
        if (path.equals("/login")) {
            loginPage(req, res, null);
        } else if (path.equals("/j_atl_security_check") && method.equals("POST")) {
            ApplicationUser loggedIn = users.login(req, req.getParameter("j_username"), req.getParameter("j_password"));
            if (loggedIn == null) {
                res.setStatus(401);
                loginPage(req, res, "Invalid username or password.");
            } else {
                String next = req.getParameter("next");
                boolean local = next != null && next.startsWith("/") && !next.startsWith("//");
                res.sendRedirect(req.getContextPath() + (local ? next : "/projects"));
            }
        } else if (path.equals("/j_atl_security_logout") || path.equals("/logout")) {
            HttpSession session = req.getSession(false);
            if (session != null) {
                session.invalidate();
            }
            SecurityContextHolder.clearContext();
            if (path.equals("/logout")) {
                page(req, res, null, "Logged out", "<p>You have been logged out.</p>");
            } else {
                res.sendRedirect(req.getContextPath() + "/login");
            }
        } else if (path.equals("/account") || path.equals("/admin/users/view")) {
            boolean admin = path.startsWith("/admin");
            if (requireLogin(req, res, user, admin)) {
                User subject = crowd.getUser(admin ? req.getParameter("name") : user.getName());
                if (subject == null) {
                    res.sendError(404, "No such user");
                    return;
                }
                if (!admin && method.equals("POST")) {
                    crowd.updateUser(subject, req.getParameter("displayName"), req.getParameter("emailAddress"));
                    subject = crowd.getUser(subject.getName());
                }
                page(req, res, user, admin ? "User " + subject.getName() : "Account",
                        "<form method=\"post\" action=\"" + req.getContextPath() + path + "\">"
                        + "<p>Username: <span id=\"name\">" + esc(subject.getName()) + "</span></p>"
                        + "<p>Display name: <input name=\"displayName\" value=\"" + esc(subject.getDisplayName()) + "\"></p>"
                        + "<p>E-mail: <input name=\"emailAddress\" value=\"" + esc(subject.getEmailAddress()) + "\"></p>"
                        + (admin ? "" : "<button type=\"submit\">Save</button>") + "</form>");
            }
        } else if (path.equals("/projects") || path.startsWith("/projects/") || path.equals("/repos")) {
            page(req, res, user, path.equals("/repos") ? "Repositories" : "Projects", "<p>There is nothing here yet.</p>");
        } else if (path.equals("/rest/api/1.0/admin/users")) {
            restUsers(req, res, user);
        } else if (path.startsWith("/download/resources/")) {
            download(path.substring("/download/resources/".length()), res);
        } else if (path.equals("/")) {
            res.sendRedirect(req.getContextPath() + "/projects");
        } else {
            res.sendError(404);
        }
    }

    private ApplicationUser remoteUser(HttpServletRequest req) {
        UserProfile profile = users.getRemoteUser(req);
        return profile == null ? null : users.getUserByName(profile.getUsername());
    }

    /** False (and the response written) when there is no user, or admin is needed and the user is none. */
    private boolean requireLogin(HttpServletRequest req, HttpServletResponse res, ApplicationUser user, boolean admin) throws IOException {
        if (user == null) {
            String uri = req.getRequestURI().substring(req.getContextPath().length());
            String next = uri + (req.getQueryString() == null ? "" : "?" + req.getQueryString());
            res.sendRedirect(req.getContextPath() + "/login?next=" + java.net.URLEncoder.encode(next, "UTF-8"));
            return false;
        } else if (admin && !users.isMember(user.getName(), HostUsers.SYSADMIN_GROUP)) {
            res.sendError(403, "System administrators only");
            return false;
        }
        return true;
    }

    private void loginPage(HttpServletRequest req, HttpServletResponse res, String error) throws IOException {
        String next = req.getParameter("next");
        page(req, res, remoteUser(req), "Log in",
                (error == null ? "" : "<p id=\"error\">" + esc(error) + "</p>")
                + "<form id=\"login\" method=\"post\" action=\"" + req.getContextPath() + "/j_atl_security_check\">"
                + "<p>Username: <input name=\"j_username\"></p>"
                + "<p>Password: <input name=\"j_password\" type=\"password\"></p>"
                + (next == null ? "" : "<input type=\"hidden\" name=\"next\" value=\"" + esc(next) + "\">")
                + "<button type=\"submit\">Log in</button></form>"
                + "<ul id=\"login-items\">" + web.getWebItems("login").stream()
                        .map(i -> "<li id=\"" + esc(i.key) + "\"><a href=\"" + esc(req.getContextPath() + i.link) + "\">" + esc(i.label) + "</a></li>")
                        .collect(Collectors.joining()) + "</ul>");
    }

    private void page(HttpServletRequest req, HttpServletResponse res, ApplicationUser user, String title, String body) throws IOException {
        String path = req.getRequestURI().substring(req.getContextPath().length());
        List<String> contexts = new ArrayList<>(List.of("atl.general"));
        if (path.startsWith("/admin")) {
            contexts.add("atl.admin");
        }
        String resources = web.getRequiredResources(contexts).stream()
                .map(k -> "<li>" + esc(k) + "</li>").collect(Collectors.joining());
        res.setContentType("text/html;charset=UTF-8");
        res.setHeader("Cache-Control", "no-store");
        res.getWriter().write("<!DOCTYPE html><html><head><title>" + esc(title) + " - Bitbucket</title></head><body>"
                + "<p id=\"current-user\">" + (user == null ? "Not logged in"
                        : "Logged in as " + esc(user.getName()) + " (" + esc(user.getDisplayName()) + ")") + "</p>"
                + "<h1>" + esc(title) + "</h1>" + body
                + "<h2>Web resources</h2><ul id=\"web-resources\">" + resources + "</ul></body></html>");
    }

    private void restUsers(HttpServletRequest req, HttpServletResponse res, ApplicationUser user) throws IOException {
        res.setContentType("application/json;charset=UTF-8");
        if (user == null || !users.isMember(user.getName(), HostUsers.SYSADMIN_GROUP)) {
            res.setStatus(user == null ? 401 : 403);
            res.getWriter().write("{\"errors\":[{\"message\":\"" + (user == null ? "Authentication required" : "System administrators only") + "\"}]}");
            return;
        }
        List<User> subjects = new ArrayList<>();
        if (req.getMethod().equals("PUT")) {
            User subject = crowd.getUser(req.getParameter("name"));
            if (subject == null) {
                res.setStatus(404);
                res.getWriter().write("{\"errors\":[{\"message\":\"No such user\"}]}");
                return;
            }
            crowd.updateUser(subject, req.getParameter("displayName"), req.getParameter("emailAddress"));
            subjects.add(crowd.getUser(subject.getName()));
        } else {
            crowd.getApplicationUsers().forEach(subjects::add);
        }
        String json = subjects.stream().map(u -> "{\"name\":\"" + jsonEsc(u.getName()) + "\",\"displayName\":\"" + jsonEsc(u.getDisplayName())
                + "\",\"emailAddress\":\"" + jsonEsc(u.getEmailAddress()) + "\",\"active\":" + u.isActive() + "}")
                .collect(Collectors.joining(","));
        // The GET answer is only {"values":[...]}, without the start, limit, size and isLastPage
        // paging fields of Bitbucket's paged responses. Every user is listed, since any start,
        // limit or filter parameter is ignored.
        res.getWriter().write(req.getMethod().equals("PUT") ? json : "{\"values\":[" + json + "]}");
    }

    private void download(String keyAndName, HttpServletResponse res) throws IOException {
        int slash = keyAndName.indexOf('/');
        PluginDescriptor.Module module = slash < 0 ? null : web.getWebResource(keyAndName.substring(0, slash));
        PluginDescriptor.Resource resource = module == null ? null : module.resources.stream()
                .filter(r -> r.name.equals(keyAndName.substring(slash + 1))).findFirst().orElse(null);
        InputStream in = resource == null ? null : pluginLoader.getResourceAsStream(resource.location.replaceFirst("^/", ""));
        if (in == null) {
            res.sendError(404);
            return;
        }
        res.setContentType(resource.name.endsWith(".js") ? "application/javascript" : resource.name.endsWith(".css") ? "text/css" : "application/octet-stream");
        try (in) {
            in.transferTo(res.getOutputStream());
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String jsonEsc(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
