/*
 * Stand-in for the host's scheduler: runs each scheduled job for real on a background thread,
 * first at its first run time and then at its interval, with the runner registered under its key
 * at that moment; each outcome is logged.
 */
package standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps job runners and schedules only in memory and runs every job on one daemon thread, one at a
 * time; unlike the Atlassian scheduler, nothing survives a restart and no run details are kept,
 * only log lines.
 */
public class StandinSchedulerService implements SchedulerService {

    private static final Logger log = LoggerFactory.getLogger(StandinSchedulerService.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "standin-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) throws SchedulerServiceException {
        if (jobConfig.getSchedule() == null) {
            throw new SchedulerServiceException("No schedule for job " + jobId);
        }
        Date first = jobConfig.getSchedule().getFirstRunTime();
        long delay = first == null ? 0 : Math.max(0, first.getTime() - System.currentTimeMillis());
        ScheduledFuture<?> previous = jobs.put(jobId, executor.scheduleAtFixedRate(() -> run(jobId, jobConfig.getJobRunnerKey()),
                delay, jobConfig.getSchedule().getIntervalInMillis(), TimeUnit.MILLISECONDS));
        if (previous != null) {
            previous.cancel(false);
        }
    }

    private void run(JobId jobId, JobRunnerKey key) {
        JobRunner runner = runners.get(key);
        if (runner == null) {
            log.warn("No job runner registered under {} for job {}", key, jobId);
            return;
        }
        try {
            Date start = new Date();
            JobRunnerResponse response = runner.runJob(() -> start);
            log.info("Job {} ran: {}", jobId, response);
        } catch (RuntimeException e) {
            log.error("Job " + jobId + " failed", e);
        }
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
