/*
 * Stand-in for the host's Crowd API: restrictions joined by AND or OR.
 */
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.List;

public class BooleanRestrictionImpl implements BooleanRestriction {

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestrictionImpl(BooleanLogic booleanLogic, SearchRestriction... restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = List.of(restrictions);
    }

    @Override
    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    @Override
    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }
}
