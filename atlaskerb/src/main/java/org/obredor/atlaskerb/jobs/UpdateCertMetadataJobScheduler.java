/*
 * Starts the scheduled SAML metadata refresh: when the plug-in starts, registers
 * UpdateCertMetadataJobRunner with the host's scheduler under its key and schedules it as a
 * regular job whose first run comes soon after start.
 */
package org.obredor.atlaskerb.jobs;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UpdateCertMetadataJobScheduler implements LifecycleAware {

    private static final Logger log = LoggerFactory.getLogger(UpdateCertMetadataJobScheduler.class);
    /**
     * The job ID is the runner key's string form, so the job and its runner share one name.
     */
    private static final JobId JOB_ID = JobId.of(UpdateCertMetadataJobRunner.JOB_RUNNER_KEY.toString());
    /**
     * 24 hours, or 86,400,000 ms, between runs.
     */
    private static final long INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(24);
    /**
     * 10 seconds, or 10,000 ms, from the time onStart runs until the first run.
     */
    private static final long FIRST_RUN_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(10);

    private final SchedulerService schedulerService;
    private final UpdateCertMetadataJobRunner jobRunner;

    @Inject
    public UpdateCertMetadataJobScheduler(@ComponentImport SchedulerService schedulerService,
                                          UpdateCertMetadataJobRunner jobRunner) {
        this.schedulerService = schedulerService;
        this.jobRunner = jobRunner;
    }

    @Override
    public void onStart() {
        // The runner is registered before the job is scheduled, so the key has a runner by the
        // time the first run comes due.
        schedulerService.registerJobRunner(UpdateCertMetadataJobRunner.JOB_RUNNER_KEY, jobRunner);
        try {
            // The schedule uses the same job ID on every start. With RUN_ONCE_PER_CLUSTER, each
            // run happens on one node only. Starting at 12:00:00, runs come at 12:00:10 and then
            // every 24 hours.
            schedulerService.scheduleJob(JOB_ID, JobConfig.forJobRunnerKey(UpdateCertMetadataJobRunner.JOB_RUNNER_KEY)
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withSchedule(Schedule.forInterval(INTERVAL_MILLIS,
                            new Date(System.currentTimeMillis() + FIRST_RUN_DELAY_MILLIS))));
        } catch (SchedulerServiceException e) {
            // A scheduling failure is only logged. The plug-in still starts, with the runner
            // registered but no refresh scheduled.
            log.error("Could not schedule the SAML metadata refresh", e);
        }
    }
}
