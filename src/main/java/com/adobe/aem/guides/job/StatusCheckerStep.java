/*
 * Polls the event journal for the completion event of one execution, after the publish request has
 * been triggered, then records the result in the output history. Each poll scans the journal from
 * the marker saved by the trigger step (or from the oldest entry when no marker is set), following
 * next links until it finds an event whose data carries the same execution id. FINISHED completes
 * the direct binary upload of the output and the logs. DITA_OT_FAILED and UPLOAD_FAILED complete
 * only the logs upload, and any other status just flags the failure. A cancel seen between polls
 * ends the step early.
 */
package com.adobe.aem.guides.job;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dao.OutputHistoryDao;
import com.adobe.aem.guides.dto.DirectUploadDetailsDto;
import com.adobe.aem.guides.eventing.EventRegistrationService;
import com.adobe.aem.guides.eventing.ImsConfigurator;
import com.adobe.aem.guides.model.PublishJobModel;
import com.adobe.aem.guides.services.DirectBinaryUploadService;
import com.adobe.aem.guides.services.PublishStatusService;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.aio.event.journal.JournalService;
import com.adobe.aio.event.journal.model.Event;
import com.adobe.aio.event.journal.model.JournalEntry;
import com.adobe.fmdita.exception.GuidesException;
import com.adobe.aem.guides.common.Status;
import com.adobe.guides.core.dto.EventDataDto;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = StatusCheckerStep.class)
public class StatusCheckerStep implements PublishJobStep {
    private static final Logger log = LoggerFactory.getLogger(StatusCheckerStep.class);

    /**
     * Returned by next(), so post-generation runs only after this step returns true.
     */
    @Reference
    PostGenerationStep postGenerationStep;
    @Reference private DirectBinaryUploadService directBinaryUploadService;
    @Reference private EventRegistrationService eventRegistrationService;
    @Reference private PublishStatusService statusService;
    @Reference private ImsConfigurator ims;
    @Reference private JsonUtils jsonUtils;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, or one hour. With the 10,000 ms interval that is at most 360
     * polls before the step gives up.
     */
    private int totalPollingDurationMil = 60 * 60 * 1000;
    private int pollIntervalMil = 10000;

    @Override
    public boolean execute(PublishJobModel jobModel) {
        int remainingDuration = totalPollingDurationMil;
        String executionId = jobModel.getExecutionId();
        try {
            String outputHistoryPath = jobModel.getOutputHistoryPath();
            while (remainingDuration > 0) {
                // Returns true rather than false so that PublishingJob, which checks cancellation
                // again before the next step, reports CANCELLED instead of a failure.
                if (statusService.isCancelled(outputHistoryPath)) {
                    log.info("Publishing job has been cancelled. Will not save the output");
                    return true;
                }
                // Every poll rescans from the same saved marker, so events already seen are read
                // again until the matching one appears.
                Optional<EventDataDto> eventDataDto = getEventFromJournalByExecutionId(executionId,
                        jobModel.getLatestMarkerInHub());

                if (eventDataDto.isPresent()) {
                    log.info("Found the message for {}. Will update the history node accordingly", executionId);
                    String status = eventDataDto.get().getStatus();
                    OutputHistoryDao outputHistory = statusService.getOutputHistory(outputHistoryPath);
                    // Only a finished publish commits the output binary. The stored output path is
                    // location + "/" + filename, for example "/content/out" and "guide.pdf" give
                    // "/content/out/guide.pdf".
                    if (Status.fromValue(status) == Status.FINISHED) {
                        log.info("Publishing successful for executionId: {}", executionId);
                        DirectUploadDetailsDto directUploadDetailsDto = jobModel.getDirectUploadDetailsDto();
                        directBinaryUploadService.finishBinaryDirectUpload(directUploadDetailsDto);
                        outputHistory.setOutputPath(directUploadDetailsDto.getLocation() + "/"
                                + directUploadDetailsDto.getFilename());
                        finishLogFileUpload(jobModel, outputHistoryPath, outputHistory);
                    } else if (Status.fromValue(status) == Status.DITA_OT_FAILED || Status.fromValue(status) == Status.UPLOAD_FAILED) {
                        log.info("Publishing failed with status {} for executionId {}", status, executionId);
                        finishLogFileUpload(jobModel, outputHistoryPath, outputHistory);
                        outputHistory.setDitaotFailure(true);
                    } else {
                        log.error("Publishing failed with status: {} for executionId {}", status, executionId);
                        outputHistory.setDitaotFailure(true);
                    }
                    outputHistory.setCloudStatus(Status.fromValue(status));
                    statusService.saveOutputHistory(outputHistoryPath, outputHistory);
                    // The raw event status is saved as the cloud status in every case, but only
                    // FINISHED lets the chain go on.
                    return Status.fromValue(status) == Status.FINISHED;
                }
                // The budget is reduced before sleeping, so the loop stops once the total polling
                // time has been used up, even if no event has arrived.
                remainingDuration -= pollIntervalMil;

                // Checked again here so a cancel that arrives during the scan does not cost a
                // further full sleep interval.
                if (statusService.isCancelled(outputHistoryPath)) {
                    log.info("Publishing job has been cancelled. Will not save the output");
                    return true;
                }

                Thread.sleep(pollIntervalMil);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code higher up the thread can
            // still see the interrupt.
            Thread.currentThread().interrupt();
            throw new GuidesException("Status check poller interrupted for id " + executionId, e);
        } catch (Exception e) {
            throw new GuidesException("Error in checking publishing status for execution id " + executionId, e);
        }
        // Reached only when the polling time runs out. PublishingJob then stores FAILED.
        return false;
    }

    /**
     * Commits the logs upload started earlier and points the history at the logs child node under
     * the output history path.
     */
    private void finishLogFileUpload(PublishJobModel jobModel, String outputHistoryPath, OutputHistoryDao outputHistory) {
        DirectUploadDetailsDto logsUploadDetailsDto = jobModel.getLogsUploadDto();
        directBinaryUploadService.finishBinaryDirectUpload(logsUploadDetailsDto);
        outputHistory.setDitaOtLogFile(outputHistoryPath + "/" + Constants.LOGS_NODE_NAME);
    }

    /**
     * Walks journal entries page by page through each entry's next link until an empty entry is
     * returned. Returns the first event whose data parses and carries the given execution id.
     */
    Optional<EventDataDto> getEventFromJournalByExecutionId(String executionId, String latestMarkerInHub) {
        JournalService journalService = eventRegistrationService.getJournalService();
        // An empty marker, which is what the trigger step stores when it cannot read the latest
        // position, makes the scan start from the oldest entry.
        JournalEntry entry = StringUtils.isEmpty(latestMarkerInHub) ?
                journalService.getOldest() :journalService.get(latestMarkerInHub);
        while (! entry.isEmpty()) {
            List<Event> events = entry.getEvents();
            for (Event event: events) {
                JsonNode eventPayload = event.getEvent();
                try {
                    JsonNode payload = eventPayload.get("data");
                    EventDataDto eventDataDto = jsonUtils.getObjectFromJson(payload, EventDataDto.class);
                    // Events whose data does not map to an EventDataDto are skipped without being
                    // logged.
                    if (eventDataDto == null) {
                        continue;
                    }
                    if (executionId.equals(eventDataDto.getExecutionId())) {
                        return Optional.of(eventDataDto);
                    }
                } catch (Exception e) {
                    log.warn("Error in parsing journal event while searching for execution id {}", executionId, e);
                }
            }
            entry = journalService.get(entry.getNextLink());
        }
        log.warn("Not able to find the message for executionId {}", executionId);
        return Optional.empty();
    }

    /**
     * Package-private, so same-package code can shorten the total polling time and the interval.
     */
    void setTotalPollingDurationMil(int totalPollingDurationMil) {
        this.totalPollingDurationMil = totalPollingDurationMil;
    }

    void setPollIntervalMil(int pollIntervalMil) {
        this.pollIntervalMil = pollIntervalMil;
    }

    @Override
    public PublishJobStep next() {
        return postGenerationStep;
    }
}
