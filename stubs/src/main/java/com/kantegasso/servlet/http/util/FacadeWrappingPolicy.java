/*
 * Replacement for the maker's servlet facade library: how a facade built from a request treats
 * it. KEEP_WRAPPED keeps the given request as the delegate as it is, without unwrapping it.
 */
package com.kantegasso.servlet.http.util;

public enum FacadeWrappingPolicy {
    KEEP_WRAPPED
}
