/*
 * Stand-in for the host's scheduler API: whether a job runs on one node of a cluster or on each.
 */
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER,
    RUN_LOCALLY
}
