/*
 * Stand-in for the host's Crowd API: how a term's value is compared with a property.
 */
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    EXACTLY_MATCHES,
    STARTS_WITH,
    CONTAINS
}
