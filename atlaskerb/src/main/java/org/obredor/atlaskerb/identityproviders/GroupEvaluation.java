/*
 * The groups an identity provider says a user belongs to, as they come from its answer.
 */
package org.obredor.atlaskerb.identityproviders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class GroupEvaluation {

    private final List<String> allIdpGroupNames;

    public GroupEvaluation(Collection<String> allIdpGroupNames) {
        this.allIdpGroupNames = new ArrayList<>(allIdpGroupNames);
    }

    public List<String> getAllIdpGroupNames() {
        return allIdpGroupNames;
    }
}
