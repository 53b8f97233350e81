/*
 * Stand-in for the host's Crowd API: builds entity and membership searches step by step.
 */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

public final class QueryBuilder {

    private QueryBuilder() {
    }

    public static <T> PartialEntityQuery<T> queryFor(Class<T> returnType, EntityDescriptor entity) {
        return new PartialEntityQuery<>(returnType, entity);
    }

    public static class PartialEntityQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;

        PartialEntityQuery(Class<T> returnType, EntityDescriptor entity) {
            this.returnType = returnType;
            this.entity = entity;
        }

        public PartialEntityQueryWithRestriction<T> with(SearchRestriction restriction) {
            return new PartialEntityQueryWithRestriction<>(returnType, entity, restriction);
        }

        /** Every entity of this kind: a null restriction matches all. */
        public EntityQuery<T> returningAtMost(int maxResults) {
            // This stub passes a plain null as the restriction, whereas Crowd's own QueryBuilder
            // passes its match-all restriction object, NullRestrictionImpl.INSTANCE.
            return new EntityQuery<>(returnType, entity, null, 0, maxResults);
        }

        /** The entities of this kind that are parents (groups) of the entity named next. */
        public PartialMembershipQueryWithEntityToMatch<T> parentsOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQueryWithEntityToMatch<>(returnType, entity, entityToMatch, false);
        }

        /** The entities of this kind that are children (members) of the entity named next. */
        public PartialMembershipQueryWithEntityToMatch<T> childrenOf(EntityDescriptor entityToMatch) {
            return new PartialMembershipQueryWithEntityToMatch<>(returnType, entity, entityToMatch, true);
        }
    }

    public static class PartialEntityQueryWithRestriction<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entity;
        private final SearchRestriction restriction;

        PartialEntityQueryWithRestriction(Class<T> returnType, EntityDescriptor entity, SearchRestriction restriction) {
            this.returnType = returnType;
            this.entity = entity;
            this.restriction = restriction;
        }

        public EntityQuery<T> returningAtMost(int maxResults) {
            return new EntityQuery<>(returnType, entity, restriction, 0, maxResults);
        }
    }

    public static class PartialMembershipQueryWithEntityToMatch<T> {
        final Class<T> returnType;
        final EntityDescriptor entityToReturn;
        final EntityDescriptor entityToMatch;
        final boolean findChildren;

        PartialMembershipQueryWithEntityToMatch(Class<T> returnType, EntityDescriptor entityToReturn, EntityDescriptor entityToMatch, boolean findChildren) {
            this.returnType = returnType;
            this.entityToReturn = entityToReturn;
            this.entityToMatch = entityToMatch;
            this.findChildren = findChildren;
        }

        public PartialMembershipQueryWithNameToMatch<T> withName(String name) {
            return new PartialMembershipQueryWithNameToMatch<>(this, name);
        }
    }

    public static class PartialMembershipQueryWithNameToMatch<T> {
        final PartialMembershipQueryWithEntityToMatch<T> partial;
        final String name;

        PartialMembershipQueryWithNameToMatch(PartialMembershipQueryWithEntityToMatch<T> partial, String name) {
            this.partial = partial;
            this.name = name;
        }

        public PartialMembershipQueryWithStartIndex<T> startingAt(int startIndex) {
            return new PartialMembershipQueryWithStartIndex<>(this, startIndex);
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            return startingAt(0).returningAtMost(maxResults);
        }
    }

    public static class PartialMembershipQueryWithStartIndex<T> {
        private final PartialMembershipQueryWithNameToMatch<T> partial;
        private final int startIndex;

        PartialMembershipQueryWithStartIndex(PartialMembershipQueryWithNameToMatch<T> partial, int startIndex) {
            this.partial = partial;
            this.startIndex = startIndex;
        }

        public MembershipQuery<T> returningAtMost(int maxResults) {
            PartialMembershipQueryWithEntityToMatch<T> p = partial.partial;
            return new MembershipQuery.Default<>(p.returnType, p.entityToReturn, p.entityToMatch, p.findChildren,
                    partial.name, startIndex, maxResults);
        }
    }
}
