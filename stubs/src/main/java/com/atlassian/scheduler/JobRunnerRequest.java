/*
 * Stand-in for the host's scheduler API: what the scheduler tells a job about the run.
 */
package com.atlassian.scheduler;

import java.util.Date;

public interface JobRunnerRequest {

    Date getStartTime();
}
