/*
 * Builds the publish request for one execution and posts it to the configured publishing service,
 * then records the returned activation id. MetadataDto collects the DITA-OT context, arguments,
 * map names, preset and both direct upload targets. PublishDto wraps that metadata with the file
 * lists and event-ingress details. The request is stored through saveRequestToBlob and the
 * returned PublishRequestDto is what gets posted as JSON. Before the POST, the current journal
 * position is saved in the model for StatusCheckerStep, which is the next step.
 */
package com.adobe.aem.guides.job;

import com.adobe.aem.guides.common.Constants;
import com.adobe.aem.guides.dao.OutputHistoryDao;
import com.adobe.aem.guides.dto.DirectUploadDetailsDto;
import com.adobe.aem.guides.dto.PublishDto;
import com.adobe.aem.guides.dto.PublishTriggerResponseDto;
import com.adobe.aem.guides.eventing.EventProviderService;
import com.adobe.aem.guides.eventing.EventRegistrationService;
import com.adobe.aem.guides.eventing.ImsConfigurator;
import com.adobe.aem.guides.eventing.ImsTokenService;
import com.adobe.aem.guides.model.PublishJobModel;
import com.adobe.aem.guides.services.IoRequestService;
import com.adobe.aem.guides.services.PublishStatusService;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.aio.event.journal.model.JournalEntry;
import com.adobe.aem.guides.utils.HttpUtils;
import com.adobe.fmdita.exception.GuidesException;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.aem.guides.common.Status;
import com.adobe.guides.core.dto.DitaContextDto;
import com.adobe.guides.core.dto.EventIngressDto;
import com.adobe.aem.guides.dto.MetadataDto;
import com.adobe.guides.core.dto.PublishRequestDto;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpStatus;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = TriggerPublishingStep.class)
public class TriggerPublishingStep implements PublishJobStep {

    private static final Logger log = LoggerFactory.getLogger(TriggerPublishingStep.class);

    /**
     * The status checker depends on the activation id and journal marker that this step leaves in
     * the model.
     */
    @Reference StatusCheckerStep statusCheckerStep;
    @Reference private JsonUtils jsonUtils;
    @Reference private HttpUtils httpUtils;
    @Reference private EventProviderService eventProviderService;
    @Reference private EventRegistrationService eventRegistrationService;
    @Reference private ImsTokenService imsTokenService;
    @Reference private PublishStatusService statusService;
    @Reference private IoRequestService requestService;
    @Reference private PublishWorkflowConfiguration publishWorkflowConfiguration;
    @Reference private ImsConfigurator ims;

    @Override
    public PublishJobStep next() {
        return statusCheckerStep;
    }

    @Override
    public boolean execute(PublishJobModel jobModel) {
        String outputHistoryPath = jobModel.getOutputHistoryPath();
        String executionId = jobModel.getExecutionId();
        String commonAncestor = jobModel.getCommonAncestor();
        String mapAbsName = jobModel.getMapPath();
        // Only the last path segment is sent as the map name, for example
        // "/content/dita/guide.ditamap" gives "guide.ditamap".
        String mapName = FilenameUtils.getName(mapAbsName);
        DirectUploadDetailsDto directUploadData = jobModel.getDirectUploadDetailsDto();
        DirectUploadDetailsDto logsUploadData = jobModel.getLogsUploadDto();
        DitaContextDto ditaOtContext = jobModel.getDitaOtContextDto();
        MetadataDto metadata = new MetadataDto()
                .setDitaContextDto(ditaOtContext)
                .setOsCmdArgs(jobModel.getOsCmdArgs())
                .setDitaOtArgs(jobModel.getDitaOtArgs())
                .setCommonAncestor(commonAncestor)
                .setOutputHistoryPath(outputHistoryPath)
                .setMapAbsName(mapAbsName)
                .setMapName(mapName)
                .setInitiator(jobModel.getInitiator())
                .setUsingZipAssets(jobModel.isUseLocalDisk())
                .setOutputPreset(jobModel.getPresetDto())
                .setDirectUploadDto(directUploadData.getDirectUploadDto())
                .setLogsUploadDto(logsUploadData.getDirectUploadDto())
                .setDitaOtProfileName(jobModel.getDitaOtProfileName())
                .setDitaMetadata(jobModel.getDitaMetadata());

        PublishDto publishDto = new PublishDto()
                .setFiles(jobModel.getFiles())
                .setNodeJsDto(jobModel.getNodeJsDto())
                .setNativePublishing(jobModel.isNativePublishing())
                .setDitavalFiles(jobModel.getDitavalFiles())
                .setDitaOtFiles(jobModel.getDitaOtProfileFiles())
                .setExecutionId(executionId)
                .setMetadata(metadata)
                .setEventIngressDto(getEventIngressDto());

        try {
            String serviceUrl = publishWorkflowConfiguration.publishServiceUrl();
            // The posted payload is the DTO returned by saveRequestToBlob, not publishDto itself.
            PublishRequestDto publishRequestDto = requestService.saveRequestToBlob(publishDto);
            String payload = jsonUtils.getJson(publishRequestDto);
            // Remember the journal position before triggering, so the status check reads only newer events
            jobModel.setLatestMarkerInHub(getLatestMarkerInHub());
            // The marker is taken before this POST so that a completion event written soon after
            // the request is still after the marker. A status other than 200 is expected to fail
            // the call.
            String responseString = httpUtils.postEntity(serviceUrl, payload, getHttpHeaders(), HttpStatus.SC_OK);

            PublishTriggerResponseDto publishTriggerResponse = jsonUtils.getObjectFromJsonString(responseString, PublishTriggerResponseDto.class);
            log.info("MicroService responded with activation id {}", publishTriggerResponse.getActivationId());
            jobModel.setActivationId(publishTriggerResponse.getActivationId());
            updateOutputHistory(outputHistoryPath, publishTriggerResponse);

            return true;
        } catch (Exception e) {
            throw new GuidesException("Error in Calling microservice for execution id " + executionId, e);
        }
    }

    /**
     * The next link of the newest entry points just past the current end of the journal. If
     * reading it fails, an empty string is returned, and the status checker then scans from the
     * oldest entry.
     */
    private String getLatestMarkerInHub() {
        try {
            JournalEntry latest = eventRegistrationService.getJournalService().getLatest();
            return latest.getNextLink();
        } catch (Exception e) {
            log.error("Error in fetching the latest marker before calling service", e);
            return "";
        }
    }

    /**
     * Moves the history to TRIGGER_SUCCESSFUL with output status EXECUTING and keeps the
     * activation id for later lookup.
     */
    private void updateOutputHistory(String outputHistoryPath, PublishTriggerResponseDto publishTriggerResponse) {
        OutputHistoryDao outputHistory = statusService.getOutputHistory(outputHistoryPath);
        outputHistory.setActivationId(publishTriggerResponse.getActivationId());
        outputHistory.setCloudStatus(Status.TRIGGER_SUCCESSFUL);
        outputHistory.setOutputStatus(Status.EXECUTING.toString());
        statusService.saveOutputHistory(outputHistoryPath, outputHistory);
    }

    /**
     * A new bearer token is fetched from the token service each time headers are built, that is
     * once per trigger.
     */
    private Map<String, String> getHttpHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put(Constants.CONTENT_TYPE, Constants.JSON_CONTENT_TYPE);
        headers.put("Authorization", "Bearer " + imsTokenService.getAccessToken());
        return headers;
    }

    /**
     * The client id is the configured API key.
     */
    private EventIngressDto getEventIngressDto() {
        EventIngressDto eventIngressDto = new EventIngressDto();
        eventIngressDto.setProviderId(eventProviderService.getEventProviderId());
        eventIngressDto.setClientId(ims.getApiKey());
        return eventIngressDto;
    }
}
