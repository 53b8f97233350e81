/*
 * Stand-in for the host's Crowd API: a search for the groups of a user (parents) or the members
 * of a group (children), with a window on the results.
 */
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.search.EntityDescriptor;

public interface MembershipQuery<T> {

    Class<T> getReturnType();

    EntityDescriptor getEntityToReturn();

    EntityDescriptor getEntityToMatch();

    /** True for the members of the named group, false for the groups of the named entity. */
    boolean isFindChildren();

    String getEntityNameToMatch();

    int getStartIndex();

    int getMaxResults();

    final class Default<T> implements MembershipQuery<T> {
        private final Class<T> returnType;
        private final EntityDescriptor entityToReturn;
        private final EntityDescriptor entityToMatch;
        private final boolean findChildren;
        private final String entityNameToMatch;
        private final int startIndex;
        private final int maxResults;

        public Default(Class<T> returnType, EntityDescriptor entityToReturn, EntityDescriptor entityToMatch, boolean findChildren,
                       String entityNameToMatch, int startIndex, int maxResults) {
            this.returnType = returnType;
            this.entityToReturn = entityToReturn;
            this.entityToMatch = entityToMatch;
            this.findChildren = findChildren;
            this.entityNameToMatch = entityNameToMatch;
            this.startIndex = startIndex;
            this.maxResults = maxResults;
        }

        @Override
        public Class<T> getReturnType() {
            return returnType;
        }

        @Override
        public EntityDescriptor getEntityToReturn() {
            return entityToReturn;
        }

        @Override
        public EntityDescriptor getEntityToMatch() {
            return entityToMatch;
        }

        @Override
        public boolean isFindChildren() {
            return findChildren;
        }

        @Override
        public String getEntityNameToMatch() {
            return entityNameToMatch;
        }

        @Override
        public int getStartIndex() {
            return startIndex;
        }

        @Override
        public int getMaxResults() {
            return maxResults;
        }
    }
}
