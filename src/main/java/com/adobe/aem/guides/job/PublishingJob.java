/*
 * Runs one cloud publishing job from the Sling job queue: process reads the job properties, marks
 * the output history as started, builds a PublishJobModel and hands it to safeExecute. safeExecute
 * walks a chain of PublishJobStep objects, starting at the node.js step for native publishing or
 * the gather-dependencies step otherwise, and follows each step's next() until a step fails,
 * throws, the chain ends or the output history is found cancelled. Whatever the outcome, the
 * finally block queues temp-file cleanup on the executor, saves the OutputJob to the tracker and
 * resets the manager's current job. The resulting Status is then mapped to a Sling job result.
 */
package com.adobe.aem.guides.job;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dao.OutputHistoryDao;
import com.adobe.aem.guides.model.PublishJobModel;
import com.adobe.aem.guides.services.ContentPackagingService;
import com.adobe.aem.guides.services.PublishStatusService;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.aem.guides.common.Status;

import java.util.concurrent.ExecutorService;

import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.consumer.JobExecutionContext;
import org.apache.sling.event.jobs.consumer.JobExecutionResult;
import org.apache.sling.event.jobs.consumer.JobExecutor;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a Sling JobExecutor, so the job framework calls process for each job posted on the
 * cloud publish topic.
 */
@Component(service = JobExecutor.class, property = {
        JobExecutor.PROPERTY_TOPICS + "=" + Constants.CLOUD_PUBLISH_TOPIC
})
public class PublishingJob implements JobExecutor {
    private static final Logger log = LoggerFactory.getLogger(PublishingJob.class);

    @Reference private PublishStatusService statusService;

    @Reference private OutputJobManager outputJobManager;
    @Reference private GatherDependenciesStep gatherDependenciesStep;
    @Reference private NodeJsDependenciesStep nodeJsDependenciesStep;
    @Reference private ContentPackagingService contentPackagingService;
    // Used only to run temp-file cleanup in the background, so cleanup does not hold up the job
    // thread.
    @Reference private ExecutorService executorService;

    // Returns CANCELLED, FAILED or SUCCESS, and no other value, which is all the switch in process
    // has to handle.
    private Status safeExecute(PublishJobModel jobData) {
        // The OutputJob is created before the try so that every exit path, including exceptions,
        // can mark it and pass it to updateJobTracker in finally.
        OutputJob outputJob = outputJobManager.createNewOutputJob(jobData.getExecutionId(), jobData.getMapPath());
        PublishJobStep currentStep;
        if(jobData.isNativePublishing()) {
            log.info("Starting Native pdf publishing");
            currentStep = nodeJsDependenciesStep;
        } else {
            currentStep = gatherDependenciesStep;
        }
        try {
            // Run the chained steps until one fails or there is no next step
            do {
                // Cancellation is checked before every step, the first one included. Steps that
                // see a cancel return true on purpose, so the loop comes back here and reports
                // CANCELLED instead of FAILED.
                if (statusService.isCancelled(jobData.getOutputHistoryPath())) {
                    log.info("Job cancelled for {}", jobData.getExecutionId());
                    return Status.CANCELLED;
                }

                // A false return means the step finished cleanly but the publish did not succeed,
                // for example when the status poller times out. The failure status is stored
                // before returning.
                boolean success = currentStep.execute(jobData);
                if (!success) {
                    statusService.updateFailureStatus(jobData.getOutputHistoryPath(), Status.FAILED);
                    outputJob.setFailed(true);
                    return Status.FAILED;
                }
                // Steps link themselves, for example trigger, then status checker, then
                // post-generation. A step whose next() returns null ends the loop with SUCCESS.
                currentStep = currentStep.next();
            } while (currentStep != null);

            outputJob.setDone(true);
            return Status.SUCCESS;
        } catch (Exception e) {
            log.error("Error in processing job. Marking it as failed for {}", jobData.getExecutionId(), e);
            statusService.addExceptionDetailsToDitaOtLogs(jobData.getOutputHistoryPath(), e);
            statusService.updateFailureStatus(jobData.getOutputHistoryPath(), Status.FAILED);
            outputJob.setFailed(true);
            return Status.FAILED;
        } finally {
            // Runs after every return above. Cleanup is keyed by execution id and queued
            // asynchronously, so the job result does not wait for disk and repository deletion.
            executorService.submit(() -> {
                contentPackagingService.cleanTempFilesFromDiskAndRepo(jobData.getExecutionId());
            });
            outputJobManager.updateJobTracker(outputJob);
            outputJobManager.resetCurrentJob();
        }
    }
    
    @Override
    public JobExecutionResult process(Job job, JobExecutionContext context) {
        // The job properties set by whoever queued the job are the only input. The map path,
        // template and initiator are copied into the model unchanged.
        String executionId = job.getProperty(Constants.EXECUTION_ID, String.class);
        String outputHistoryPath = job.getProperty(Constants.OUTPUT_HISTORY_PATH, String.class);
        boolean isNativePublishing = job.getProperty(Constants.NATIVE_PUBLISHING_MARKER, Boolean.class);
        long startTime = System.currentTimeMillis();
        // The history node is marked STARTED/EXECUTING with the same start time that goes into the
        // model, so the stored execution time matches the job's start.
        updateOutputHistoryWithInitialState(startTime, outputHistoryPath);
        log.info("Starting cloud publishing new job for {}", executionId);
        PublishJobModel publishJobModel = new PublishJobModel();
        publishJobModel.setOutputHistoryPath(outputHistoryPath)
                .setInitiator(job.getProperty(Constants.PUBLISH_INITIATOR, String.class))
                .setMapPath(job.getProperty(Constants.MAP_ABS_NAME, String.class))
                .setOutputName(job.getProperty(Constants.OUTPUT_NAME, String.class))
                .setTemplatePath(job.getProperty(Constants.TEMPLATE_PATH, String.class))
                .setStartTime(startTime).setNativePublishing(isNativePublishing)
                .setExecutionId(executionId);

        Status status = safeExecute(publishJobModel);
        // CANCELLED and FAILED map to the matching Sling results. Every other status is reported
        // as succeeded.
        switch (status) {
        case CANCELLED:
            return context.result().cancelled();
        case FAILED:
            return context.result().failed();
        case SUCCESS:
        default:
            return context.result().succeeded();
        }
    }

    // Reads the history node, changes three fields and saves the whole object back through the
    // status service.
    private void updateOutputHistoryWithInitialState(Long startTime, String outputHistoryPath) {
        OutputHistoryDao outputHistory = statusService.getOutputHistory(outputHistoryPath);
        outputHistory.setCloudStatus(Status.STARTED);
        outputHistory.setOutputStatus(Status.EXECUTING.toString());
        outputHistory.setExecutionTime(startTime);
        statusService.saveOutputHistory(outputHistoryPath, outputHistory);
    }

}
