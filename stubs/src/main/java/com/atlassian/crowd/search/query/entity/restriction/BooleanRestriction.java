/*
 * Stand-in for the host's Crowd API: restrictions joined by AND or OR.
 */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.List;

public interface BooleanRestriction extends SearchRestriction {

    enum BooleanLogic {
        AND,
        OR
    }

    BooleanLogic getBooleanLogic();

    List<SearchRestriction> getRestrictions();
}
