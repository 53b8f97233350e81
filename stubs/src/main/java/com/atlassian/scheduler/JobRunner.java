/*
 * Stand-in for the host's scheduler API: the code a scheduled job runs.
 */
package com.atlassian.scheduler;

public interface JobRunner {

    JobRunnerResponse runJob(JobRunnerRequest request);
}
