/*
 * Adapts the generic single sign-on host-app behaviour to Bitbucket. It decides which request
 * paths need login, a Kerberos attempt or a Basic challenge, and how to read login credentials
 * from form or JSON bodies. It marks a user as logged in by writing a Bitbucket security-state
 * object into the session key that isAppLoggedIn checks. Internal Bitbucket classes
 * (SecurityContextHolder, CrowdControl, AuthenticatedUserState) are reached by reflection because
 * they are loaded by a parent class loader. The constructor resolves those reflective handles
 * once, and later calls rely on them being present.
 */
package org.obredor.atlaskerb.hostapp;

import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.mail.MailMessage;
import com.atlassian.bitbucket.mail.MailService;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.embedded.impl.ImmutableDirectory;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.AuthenticationController;
import com.atlassian.sal.api.auth.AuthenticationListener;
import com.atlassian.sal.api.auth.Authenticator;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.kantegasso.servlet.FilterChainFacade;
import com.kantegasso.servlet.http.HttpServletRequestFacade;
import com.kantegasso.servlet.http.HttpServletResponseFacade;
import com.kantegasso.servlet.http.HttpSessionFacade;
import com.kantegasso.servlet.http.StatusPreservableHeaderAwareResponse;

import io.vavr.control.Option;
import io.vavr.control.Try;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.obredor.atlaskerb.KerbConfManager;
import org.obredor.atlaskerb.SafeRedirect;
import org.obredor.atlaskerb.utils.AESCrypto;
import org.obredor.atlaskerb.utils.HttpUrlUtils;
import org.obredor.atlaskerb.utils.JsonWrapper;
import org.obredor.atlaskerb.utils.UserManagerUtils;
import org.obredor.atlaskerb.utils.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BitbucketHostApp extends DefaultHostApp {

	/**
	 * Returned unchanged by getRequireLoginPathMappings. The public-repos entry carries a query
	 * string, so isForceLoginRequestMapped also checks the /repos path with hasPublicVisibility.
	 */
	private static final List<String> REQUIRE_LOGIN_PATH_MAPPINGS =
			List.of("/",
					"/repos?visibility=public",
					"/projects",
					"/projects/*"
			);

	private final MailService mailService;
	/**
	 * Static SecurityContextHolder.clearContext handle resolved in the constructor and invoked
	 * with a null target in invalidateSession.
	 */
	private final Method clearSecurityContextHolderMethod;

	/**
	 * Fixed message handed to the authentication listener on every product login; its key is a
	 * plain string and it has no arguments.
	 */
	private final Message SUCCESS_MESSAGE = new Message() {
		@Override
		public Serializable[] getArguments() {
			return null;
		}

		@Override
		public String getKey() {
			return "Successful authentication";
		}
	};

	private final Logger log = LoggerFactory.getLogger(getClass());
	/**
	 * CrowdControl component instance, used as the invocation target of
	 * crowdControlSetUserAttributeMethod when storing failed-attempt counts.
	 */
	private final Object crowdControl;
	public static final String FAILED_AUTHENTICATION_ATTEMPT_COUNT = "failedAuthenticationAttemptCount";

	private final Method crowdControlSetUserAttributeMethod;
	private final LicenseService licenseService;
	private final UserService userService;

	public BitbucketHostApp(TransactionTemplate transactionTemplate,
							ApplicationProperties applicationProperties,
							AuthenticationListener authenticationListener,
							EventPublisher eventPublisher,
							AuthenticationController authenticationController,
							PluginAccessor pluginAccessor,
							CrowdDirectoryService crowdDirectoryService,
							CrowdService crowdService,
							SafeRedirect safeRedirect,
							KerbConfManager kerbConfManager,
							JsonWrapper jsonWrapper) {
		super(transactionTemplate, applicationProperties, authenticationListener, eventPublisher, authenticationController, pluginAccessor, crowdDirectoryService, crowdService, safeRedirect, kerbConfManager, jsonWrapper);
		// Services are looked up statically rather than injected, so they must already be
		// registered when this object is built.
		this.mailService = ComponentLocator.getComponent(MailService.class);
		this.licenseService = ComponentLocator.getComponent(LicenseService.class);
		this.userService = ComponentLocator.getComponent(UserService.class);
		this.hasRestApi = true;

		Object crowdControl = null;

		Method crowdControlSetUserAttributeMethod = null;
		try {
			// The internal classes are visible only to the parent loader. If either class or
			// method is missing, the constructor throws and the host app cannot be created.
			ClassLoader loader = getClass().getClassLoader().getParent();
			Class<?> clazz = loader.loadClass("org.springframework.security.core.context.SecurityContextHolder");
			this.clearSecurityContextHolderMethod = clazz.getMethod("clearContext");


			Class<?> crowdControlClass = loader.loadClass("com.atlassian.stash.internal.crowd.CrowdControl");
			crowdControl = ComponentLocator.getComponent(crowdControlClass);

			crowdControlClass.getDeclaredMethods();
			crowdControlSetUserAttributeMethod = crowdControlClass.getMethod("setUserAttribute", User.class, String.class, Object.class);

		} catch (ClassNotFoundException | NoSuchMethodException e){
			throw new RuntimeException("Could not load class", e);
		}
		this.crowdControl = crowdControl;

		this.crowdControlSetUserAttributeMethod = crowdControlSetUserAttributeMethod;
	}

	@Override
	public Try<Integer> getFailedLoginAttempts(Principal principal) {
		String usernameForLog = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);

		return Try
				.of(()-> {
					UserWithAttributes userWithAttributes = getCrowdService().getUserWithAttributes(principal.getName());
					return userWithAttributes.getValue(FAILED_AUTHENTICATION_ATTEMPT_COUNT);
				})
				.mapTry(value -> Integer.parseInt(value))
				.onFailure(e -> log.warn("An exception occurred while obtaining currentFailedCount after for user " + usernameForLog, e));
	}

	@Override
	public Try<Void> setFailedLoginAttempts(Principal principal, int count) {
		String usernameForLog = UserManagerUtils.nullsafeUsernameOrAnonymous(principal);

		return Try
				.run(() -> {
					UserWithAttributes userWithAttributes = getCrowdService().getUserWithAttributes(principal.getName());
					crowdControlSetUserAttributeMethod.setAccessible(true);
					crowdControlSetUserAttributeMethod.invoke(crowdControl, userWithAttributes, FAILED_AUTHENTICATION_ATTEMPT_COUNT, count);
				})
				.onFailure(e -> log.warn("An exception occurred while setting currentFailedCount after for user " + usernameForLog, e));
	}

	@Override
	public Option<String> getAnonymousBrowsingSettingsUrl() {
		return Option.of("https://confluence.atlassian.com/bitbucketserver/allowing-public-access-to-code-776639799.html");
	}

	@Override
	public List<String> getRequireLoginPathMappings() {
		return REQUIRE_LOGIN_PATH_MAPPINGS;
	}

	@Override
	public boolean isForceLoginRequestMapped(HttpServletRequestFacade req) {
		return super.isForceLoginRequestMapped(req) ||
				(matchesForcedLoginUrl(req, "/repos") && hasPublicVisibility(req.getQueryString()));
	}

	/**
	 * Splits only on "&" and decodes each name and value. For example, "a=1&visibility=PUBLIC"
	 * returns true because the value comparison ignores case. A bare "visibility" with no "="
	 * yields an empty value and does not match.
	 */
	static boolean hasPublicVisibility(String queryString) {
		if (queryString == null) {
			return false;
		} else {
			// Quick and dirty query string parsing - will not respect semicolon and "%26" as valid separators
			for (String parameter : queryString.split("&")) {
				String name = decodeQueryPart(StringUtils.substringBefore(parameter, "="));
				String value = decodeQueryPart(StringUtils.substringAfter(parameter, "="));
				if ("visibility".equals(name) && StringUtils.equalsIgnoreCase(value, "public")) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Falls back to the raw text when decoding throws, so a malformed escape never aborts the
	 * visibility check.
	 */
	private static String decodeQueryPart(String part) {
		return Try.of(() -> HttpUrlUtils.urlDecode(part))
				.getOrElse(part);
	}

	@Override
	public boolean isProductMatch(String product) {
		return StringUtils.equalsIgnoreCase("bitbucket", product);
	}

	@Override
	public String getUserManagerLink() {
		return "/admin/users?create";
	}

	@Override
	public boolean isRequestMapped(HttpServletRequestFacade req, String path) {
		return 	isPageWithLoginForm(req) ||
				isScmRequest(req) && kerbConfManager.isBitbucketScmUrlsEnabled() ||
				isKerberosScmRequest(req);
	}

	@Override
	public boolean isPageWithLoginForm(HttpServletRequestFacade req) {
		return isMainLoginPage(req) ||
				HttpUrlUtils.getInternalPath(req).equals("/mvc/login"); // Also treat /mvc/login as a page with the login form
	}

	@Override
	public boolean isMainLoginPage(HttpServletRequestFacade request) {
		String internalPath = HttpUrlUtils.getInternalPath(request);
		return internalPath.equals("/login");
	}

	@Override
	protected boolean isAppLoggedIn(HttpSessionFacade session) {
		// Uses the same session key that authenticateWithProduct fills, so a login done here is
		// seen as an application login.
		return session.getAttribute("__bbs.security.ctx") != null;
	}

	@Override
	public boolean shouldLoginManually(HttpServletRequestFacade req, HttpServletResponseFacade res) {
		if (req == null) { return super.shouldLoginManually(null, res); }

		if (isScmRequest(req) && !kerbConfManager.isBitbucketScmUrlsEnabled()) {
			return true;
		} else if ((isScmRequest(req) || isKerberosScmRequest(req)) && !hasBasicAuth(req)) {
			return false;
		} else {
			String requestPath = req.getRequestURI().substring(req.getContextPath().length());
			return requestPath.equals("/login") &&
					req.getParameter("next") == null &&
					req.getParameter("nextUrl") == null;
		}
	}

	@Override
	public boolean isLoginRequest(HttpServletRequestFacade req) {
		// Only POSTs to the form check, the default REST auth endpoint or /websudo count as login
		// requests; a GET to the same paths does not.
		String requestPath = req.getRequestURI().substring(req.getContextPath().length());
		return  ("/j_atl_security_check".equals(requestPath) || isDefaultRestEndpointForAuthentication(req) || "/websudo".equals(requestPath)) &&
				"POST".equals(req.getMethod());
	}

	@Override
	public boolean legacyIsPasswordLoginRequest(HttpServletRequestFacade req) {
		return StringUtils.isNotBlank(req.getParameter("j_password"));
	}

	@Override
	public String newGetLoginRequestPassword(HttpServletRequestFacade req) {
		try {
			JSONObject jsonObject = new JSONObject(readRequestBody(req));
			if (jsonObject.has("password")) {
				return jsonObject.getString("password");
			} else if (!jsonObject.has("j_password")) {
				return null;
			} else {
				return jsonObject.getString("j_password");
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String legacyGetLoginRequestUsername(HttpServletRequestFacade req) {
		return req.getParameter("j_username");
	}

	@Override
	public String legacyGetLoginRequestPassword(HttpServletRequestFacade req) {
		return req.getParameter("j_password");
	}

	@Override
	public String getTargetParameterName() {
		return "next";
	}

	private boolean hasBasicAuth(HttpServletRequestFacade req) {
		String authorization = req.getHeader("Authorization");
		return authorization != null && authorization.startsWith("Basic ");
	}

	private boolean isScmRequest(HttpServletRequestFacade req) {
		return req.getServletPath().startsWith("/scm");
	}

	private boolean isKerberosScmRequest(HttpServletRequestFacade req) {
		return req.getServletPath().startsWith("/kerberos-scm");
	}

	@Override
	public void dispatchToLogin(HttpServletRequestFacade req, HttpServletResponseFacade resp, FilterChainFacade chain) throws IOException {
		String requestPath = req.getRequestURI().substring(req.getContextPath().length());
		if (isRestApi(requestPath)) {
			chain.doFilterKsso(req, new StatusPreservableHeaderAwareResponse(resp));
		} else if ((isScmRequest(req) || isKerberosScmRequest(req))) {
			// The first pass offers only Basic. On a second pass the status is already 401, so
			// Negotiate is appended as a second challenge header after Basic.
			if (resp.getStatus() != 401){ // Already been here
				resp.setStatus(401);
				resp.setHeader("WWW-Authenticate", "Basic realm=\"Atlassian Bitbucket\"");
			} else {
				resp.setHeader("WWW-Authenticate", "Basic realm=\"Atlassian Bitbucket\"");
				resp.addHeader("WWW-Authenticate", "Negotiate");
			}
		} else {
			if (req.getQueryString() != null && req.getQueryString().contains("logout?SAMLResponse")) {
				metaRefresh(resp, "login?next=");
			} else if (shouldDispatchToLoginPage(kerbConfManager) && !requestPath.startsWith("/login")) {
				String qs = req.getQueryString() != null ? "?" + req.getQueryString() : "";
				resp.sendRedirect(req.getContextPath() + "/login?next=" + HttpUrlUtils.urlEncode(requestPath + qs));
			} else {
				chain.doFilterKsso(req, resp);
			}
		}
	}

	@Override
	public void invalidateSession(HttpServletResponseFacade res, HttpServletRequestFacade req) {
		try {
			// Clears the thread's security context before the inherited invalidation, so the
			// current request does not keep the old authentication.
			clearSecurityContextHolderMethod.invoke(null);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new RuntimeException("Failed to invoke SecurityContextHolder.clearContext", e);
		}
		super.invalidateSession(res, req);
	}

	@Override
	public void invalidateApiRequestSession(HttpServletResponseFacade res, HttpServletRequestFacade req) {
		invalidateSession(res, req);
	}

	@Override
	public Principal authenticateWithProduct(HttpServletRequestFacade req, HttpServletResponseFacade res, Principal user) {
		authenticationListener.authenticationSuccess(new Authenticator.Result.Success(SUCCESS_MESSAGE, user), req, res);

		Integer userId = getUserId(user);

		try {
			Class<?> ausClass = CrowdDirectoryService.class.getClassLoader().loadClass("com.atlassian.stash.internal.spring.security.AuthenticatedUserState");
			Object userState = ausClass.getConstructor(int.class, Map.class).newInstance(userId, Collections.emptyMap());

			req.getSessionKsso().setAttribute("__bbs.security.ctx", userState);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		try {
			resetCaptchaOnSsoLogin(user);
		} catch (Exception e) {
			log.debug("Unable to perform resetCaptchaOnSsoLogin", e);
		}

		return user;
	}

	private void resetCaptchaOnSsoLogin(Principal user) {
		// Sets the failed-attempt counter to 0 so a user who reached the captcha threshold is
		// cleared by a successful SSO login. This path resolves CrowdControl afresh through
		// UserAdminService's class loader and stores a long value.
		try {
			log.debug("Resetting captcha for user {} during SSO login.", user.getName());
			Object crowdControl = ComponentLocator.getComponent(UserAdminService.class.getClassLoader().loadClass("com.atlassian.stash.internal.crowd.CrowdControl"));
			Method setUserAttribute =  crowdControl.getClass().getMethod("setUserAttribute", User.class, String.class, Object.class);
				setUserAttribute.invoke(crowdControl, crowdService.getUser(user.getName()), FAILED_AUTHENTICATION_ATTEMPT_COUNT, 0L);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			log.warn("Problem resetting capthca on SSO login", e);
		}
	}

	/**
	 * Relies on the principal's direct superclass declaring a field named "id" holding an Integer.
	 * Any other principal shape throws a RuntimeException, which aborts authenticateWithProduct.
	 */
	Integer getUserId(Principal user) {
		try {
			Field id = user.getClass().getSuperclass().getDeclaredField("id");
			id.setAccessible(true);
			return (Integer) id.get(user);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void postSuccessfulLoginWithKerberosAction(Principal user, HttpServletRequestFacade req, HttpServletResponseFacade res, FilterChainFacade chain) throws IOException {
		// Caching is disabled before any branch, so neither the pass-through nor the redirect
		// response can be cached.
		preventCaching(res);

		// Machine clients continue down the chain with a request wrapper that reports the Kerberos
		// user. JGit clients are also sent a Negotiate header on the response.
		if (isScmRequest(req) || isKerberosScmRequest(req) || isRestApi(req.getRequestURI().substring(req.getContextPath().length()))) {
			String userAgent = req.getHeader("User-Agent");
			if (userAgent != null && userAgent.contains("JGit")) {
				res.setHeader("WWW-Authenticate", "Negotiate");
			}

			chain.doFilterKsso(new AuthenticatedRequest(user, req), res);
		} else {
			// Same target choice as getRedirectTarget: next wins over nextUrl, absolute http
			// targets are used as is, relative ones get the context path, and no target
			// re-requests the current URI.
			String next = req.getParameter("next");
			if (next == null) {
				next = req.getParameter("nextUrl");
			}

			if (next != null) {
				if (next.startsWith("http")) {
					safeRedirect.sendRedirect(next, req, res, this);
				} else {
					safeRedirect.sendRedirect(req.getContextPath() + next, req, res, this);
				}
			} else {
				safeRedirect.sendRedirect(req.getRequestURI(), req, res, this);
			}
		}
	}

	@Override
	public String getRedirectTarget(HttpServletRequestFacade req) {
		String next = req.getParameter("next");
		if (next == null) {
			next = req.getParameter("nextUrl");
		}

		if (next != null) {
			if (next.startsWith("http")) {
				return next;
			} else {
				return req.getContextPath() + next;
			}
		} else {
			return req.getRequestURI();
		}
	}

	@Override
	public boolean isSMTPSupported() {
		return true;
	}

	@Override
	public boolean isSMTPEnabled() {
		return mailService.isHostConfigured();
	}

	@Override
	public void sendEmail(String recipient, String subject, String body) {
		mailService.submit(new MailMessage.Builder()
				.to(recipient)
				.subject(subject)
				.text(body)
				.build());
	}

	@Override
	public String getLastLoginMillisFromUserWithAttributes(UserWithAttributes user) {
		return user.getValue("lastAuthenticationTimestamp");
	}

	@Override
	public String getLastLoginParameter() {
		return "lastAuthenticationTimestamp";
	}

	@Override
	public File getHomeDirectory() {
		// Uses the home directory's kerberos folder only when it already exists, otherwise the one
		// under shared/; nothing is created here.
		File localHome = new File(applicationProperties.getHomeDirectory(), "kerberos");

		if (localHome.exists()) {
			return localHome;
		} else {
			return new File(applicationProperties.getHomeDirectory() + "/shared/", "kerberos");
		}
	}

	@Override
	public String getLoginPage() {
		return  "/login";
	}

	@Override
	public String getMainLogoutPage() {
		return "/logout";
	}

	@Override
	public String getForgotPasswordLinkHrefPattern() {
		return "/passwordreset";
	}

	@Override
	public int getDefaultApiServerPort() {
		return 5503;
	}

	@Override
	public Optional<String> getClusterNodeId() {
		ClusterService clusterService = findComponent(ClusterService.class);
		// Empty when no ClusterService is registered or when it reports no node id.
		return clusterService == null ? Optional.empty() : Optional.ofNullable(clusterService.getNodeId());
	}

	@Override
	public boolean isRestApiExcluded(String path) {
		// Mirroring and SSH REST paths are excluded in addition to whatever the inherited rule
		// excludes.
		return path.startsWith("/rest/mirroring/") || path.startsWith("/rest/ssh/") || super.isRestApiExcluded(path);
	}

	@Override
	public JSONObject asJson() {
		JSONObject json = super.asJson();
		json.put("mailServiceIsHostConfigured", mailService.isHostConfigured());

		return json;
	}

	/**
	 * Wraps the incoming request so that getRemoteUser and getUserPrincipal report the
	 * Kerberos-authenticated user; every other call goes to the wrapped request.
	 */
	private class AuthenticatedRequest extends HttpServletRequestFacade {
		private final Principal user;

		public AuthenticatedRequest(Principal user, HttpServletRequestFacade request) {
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

	@Override
	public boolean shouldTryKerberosForRest(HttpServletRequestFacade req, String path) {
		String referer = req.getHeader("referer");
		if (StringUtils.contains(referer, "?")) {
			referer = StringUtils.substring(referer, 0, referer.indexOf("?"));
		}
		return super.shouldTryKerberosForRest(req, path) &&
				!StringUtils.endsWith(referer, "/login") &&
				!StringUtils.endsWith(referer, "/logout") &&
				!StringUtils.endsWith(path, "/rest/analytics/1.0/publish/bulk") &&
				!StringUtils.endsWith(path, "/rest/qr/1.0/batching");
	}

	@Override
	public String getDefaultAdminGroupName() {
		// Returns the group name only if such a group currently exists; otherwise null, leaving
		// the choice to the caller.
		if (getAllGroups().stream().anyMatch(group -> group.getName().equals("stash-administrators"))) {
			return "stash-administrators";
		}
		return null;
	}

	@Override
	public String optionallyDecryptLdapPassword(String ldapPasswordParameter, String ldapPasswordSavedByKsso){
		// Only a parameter carrying the AES prefix is replaced, and then by the value saved
		// earlier by storeLdapPassword, decrypted with the configured key. If decryption fails,
		// the prefixed parameter is returned unchanged and the error is logged at debug.
		if(ldapPasswordParameter != null && ldapPasswordParameter.startsWith("{AES_CBC_PKCS5Padding}"))
		{
			try
			{
				return AESCrypto.decrypt(ldapPasswordSavedByKsso,kerbConfManager.getLdapPasswordEncryptionKey());
			}
			catch (Exception e)
			{
				log.debug("Failed to decrypt LDAP password",e);
				return ldapPasswordParameter;
			}
		}
		return ldapPasswordParameter;
	}

	static boolean isLdapDirectorySave(String dispatchedPath, String method){
		return BitbucketHostApp.LDAP_CONFIGURE_PATH.equals(dispatchedPath) && "POST".equalsIgnoreCase(method);
	}

	static boolean isLdapDirectoryTroubleshoot(String dispatchedPath){
		return BitbucketHostApp.LDAP_TROUBLESHOOT_PATH.equals(dispatchedPath);
	}

	static final String LDAP_CONFIGURE_PATH = "/plugins/servlet/embedded-crowd/configure/ldap";
	static final String LDAP_TROUBLESHOOT_PATH = "/plugins/servlet/embedded-crowd/directories/troubleshoot";

	@Override
	public boolean isLdapPasswordCaptureRequest(HttpServletRequestFacade req){
		String path = HttpUrlUtils.getDispatchedInternalPath(req);
		return isLdapDirectorySave(path, req.getMethod()) || isLdapDirectoryTroubleshoot(path);
	}

	@Override
	public void storeLdapPassword(HttpServletRequestFacade req){
		String path = HttpUrlUtils.getDispatchedInternalPath(req);
		if (isLdapDirectorySave(path, req.getMethod())){
			req.getSessionKsso().setAttribute("ldapPassword", req.getParameter("ldapPassword"));
		}
		else if (isLdapDirectoryTroubleshoot(path)){
			try {
				String ldapPassord = (String) req.getSessionKsso().getAttribute("ldapPassword");
				req.getSessionKsso().removeAttribute("ldapPassword");
				String directoryId = req.getParameter("directoryId");

				if (StringUtils.isNotBlank(ldapPassord) && StringUtils.isNotBlank(directoryId)) {
					Directory directory = getDirectoryManager().findDirectoryById(Long.parseLong(req.getParameter("directoryId")));
					ImmutableDirectory.Builder builder = ImmutableDirectory.newBuilder(directory);
					Map<String, String> attrs = new HashMap<>(directory.getAttributes());
					attrs.put("ksso.ldapPassword", AESCrypto.encrypt(ldapPassord, kerbConfManager.getLdapPasswordEncryptionKey()));
					builder.setAttributes(attrs);
					getCrowdDirectoryService().updateDirectory(builder.toDirectory());

				}
			} catch (Exception e){
				// Any failure, including a non-numeric directoryId or an unknown directory, is
				// only logged at warn, without the exception.
				log.warn("Problem saving ldap password in K-SSO");
			}
		}
	}

	@Override
	public boolean isEditAccountGetRequest(HttpServletRequestFacade req)
	{
		return StringUtils.endsWith(req.getRequestURI(), "/account") && "GET".equalsIgnoreCase(req.getMethod());
	}

	@Override
	public boolean isAdminEditAccountGetRequest(HttpServletRequestFacade req)
	{
		return StringUtils.endsWith(req.getRequestURI(), "/admin/users/view") && "GET".equalsIgnoreCase(req.getMethod());
	}

	@Override
	public boolean isEditAccountPostRequest(HttpServletRequestFacade req)
	{
		return StringUtils.endsWith(req.getRequestURI(), "/account") && "POST".equalsIgnoreCase(req.getMethod());
	}

	@Override
	public boolean isAdminEditAccountPostRequest(HttpServletRequestFacade req)
	{
		// Administrators edit users through a REST PUT rather than the form URL used for the
		// user's own account.
		return StringUtils.endsWith(req.getRequestURI(), "/rest/api/1.0/admin/users") && "PUT".equalsIgnoreCase(req.getMethod());
	}

	@Override
	public String getEditAccountName(HttpServletRequestFacade req)
	{
		return req.getParameter("displayName");
	}

	@Override
	public String getEditAccountEmail(HttpServletRequestFacade req)
	{
		return req.getParameter("emailAddress");
	}

	@Override
	public UserProfile getEditAccountUser(UserManager userManager, HttpServletRequestFacade req)
	{
		// The admin PUT may not carry the name, so it is taken from the referer. A referer of
		// ".../admin/users/view?name=alice&x=1" gives "alice". With no referer the name stays null
		// and no profile is looked up.
		String username = req.getParameter("name");
		if (username == null && isAdminEditAccountPostRequest(req)) {
			username = StringUtils.substringBefore(StringUtils.substringAfterLast(req.getHeader("referer"), "name="), "&");
		}
		return username != null
				? userManager.getUserProfile(username)
				: null;
	}

	@Override
	public String getDatabaseUrl()
	{
		try {
			// Any failure to reach the properties service or read the JDBC URL yields null instead
			// of an exception.
			return ComponentLocator.getComponent(ApplicationPropertiesService.class).getJdbcUrl();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean isLegacyLoginPageDefaultOnCurrentApplicationVersion()
	{
		// Versions below 9.2 return true; 9.2 and later return false.
		Version applicationVersion = Version.of(applicationProperties.getVersion());
		return applicationVersion.isLowerThan(Version.of("9.2"));
	}

	@Override
	public int getCurrentPlatform()
	{
		// Maps the product version to a platform number: below 9 gives 6, from 9 up to but not
		// including 10 gives 7, and 10 or above gives 8. For example, 9.4 gives 7.
		Version applicationVersion = Version.of(applicationProperties.getVersion());
		if (applicationVersion.isLowerThan(Version.of("9")))
		{
			return 6;
		}
		else if (applicationVersion.isLowerThan(Version.of("10")))
		{
			return 7;
		}
		else
		{
			return 8;
		}
	}

	@Override
	public boolean isLicensed(Principal user) {
		// Looks the user up by name and asks the license service whether that user may log in.
		ApplicationUser applicationUser = userService.getUserByName(user.getName());
		return licenseService.canLogin(applicationUser);
	}

	@Override
	public String getForgotPasswordUrl() {
		return "/passwordreset";
	}

	@Override
	public String getDefaultLicenseGroup() {
		return "stash-users";
	}

	@Override
	public String[] getTargetUrlParameters() {
		// Parameters are listed with nextUrl before next.
		return new String[]{"nextUrl", "next"};
	}
}
