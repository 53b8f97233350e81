/*
 * What an intercept decided, and so what the main filter does next; NEXT_INTERCEPT hands the
 * request on to the next intercept.
 */
package org.obredor.atlaskerb.intercept.model;

public enum InterceptExitCondition {
    LOGIN_SUCCESS,
    LOGIN_FAILED,
    PASS_DOWN_FILTER_CHAIN,
    SEND_REDIRECT,
    DISPATCH_TO_LOGIN,
    BLOCK_REST_REQUEST,
    NEXT_INTERCEPT
}
