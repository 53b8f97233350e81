/*
 * The checks RequestInterceptor can run on a request, each named for what it looks at; the main
 * filter runs them in its own fixed order.
 */
package org.obredor.atlaskerb.intercept.model;

public enum Intercept {
    REQUIRE_API_TOKEN_FOR_REST_API_ACCESS,
    ALREADY_LOGGED_IN,
    LICENSE,
    OAUTH_RESOURCE_SERVER,
    ANONYMOUS_BROWSING,
    USERNAME_FROM_HEADER,
    API_TOKEN,
    OTHER_AUTH_TOKEN,
    HANDLE_TRADITIONAL_LOGIN,
    KERBEROS,
    FEDERATED_SSO,
    REQUIRE_AUTHENTICATION_FOR_REST_API,
    REQUIRE_LOGIN,
    PASS_DOWN_FILTER_CHAIN
}
