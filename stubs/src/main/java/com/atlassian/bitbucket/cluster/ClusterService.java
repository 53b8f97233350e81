/*
 * Stand-in for Bitbucket's API: the cluster this node is part of.
 */
package com.atlassian.bitbucket.cluster;

public interface ClusterService {

    String getNodeId();
}
