/*
 * Workflow step that builds a publish request from the item's metadata and posts it to the publish
 * service. It turns the dependency list and the image set into file entries with direct download
 * links. It then adds map, output and initiator metadata plus AEM credentials from the
 * configuration, and serializes it all with Gson. The request is sent through HttpUtils, which
 * expects status 200. The execution id from the JSON reply is written back into the same workflow
 * metadata map, and HTTP or parsing failures surface as WorkflowException.
 */
package com.adobe.aem.guides.workflow.steps;

import com.adobe.aem.guides.common.Constants;
import com.adobe.aem.guides.common.FileType;
import com.adobe.aem.guides.dto.AuthenticationDto;
import com.adobe.aem.guides.dto.FileDto;
import com.adobe.aem.guides.dto.MetadataDto;
import com.adobe.aem.guides.dto.PublishDto;
import com.adobe.aem.guides.dto.PublishTriggerResponseDto;
import com.adobe.aem.guides.services.DirectDownloadLinkService;
import com.adobe.aem.guides.utils.HttpUtils;
import com.adobe.aem.guides.utils.WorkflowUtils;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
@Properties({
        @Property(name = "service.description", value = "Cloud Publishing: Trigger MicroService"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Cloud Publishing: Trigger MicroServicer"),
})
public class CloudPublishTriggerStep implements WorkflowProcess {
    private static final Logger log = LoggerFactory.getLogger(CloudPublishTriggerStep.class);

    @Reference
    DirectDownloadLinkService downloadLinkService;

    @Reference
    WorkflowUtils workflowUtils;

    @Reference
    HttpUtils httpUtils;

    @Reference
    PublishWorkflowConfiguration publishWorkflowConfiguration;

    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
        MetaDataMap metadataMap = workflowUtils.getMetadataMap(item);

        // Both collections are read as raw types; their elements are then used as repository paths
        // when links are generated.
        List<String> dependencies = metadataMap.get(Constants.DEPENDENCIES, List.class);
        Set<String> images = metadataMap.get(Constants.IMAGES, Set.class);

        // Image entries are appended after the DITA entries, so the payload lists dependencies
        // first and images after them.
        List<FileDto> files = getDirectDownloadLinkDetails(dependencies, FileType.DITA);
        // The set is copied into a list so the same helper handles both kinds, and image order
        // follows the set's iteration order.
        List<FileDto> imageFiles = getDirectDownloadLinkDetails(new ArrayList<>(images), FileType.IMAGE);
        files.addAll(imageFiles);

        PublishDto publishDto = new PublishDto();
        publishDto.setFiles(files);

        MetadataDto metadata = new MetadataDto();
        // These values come through workflowUtils.getMetadata, which reads the same map already
        // held in metadataMap.
        metadata.setCommonAncestor(workflowUtils.getMetadata(item, Constants.COMMON_ANCESTOR, String.class));
        metadata.setOutputHistoryPath(workflowUtils.getMetadata(item, Constants.OUTPUT_HISTORY_PATH, String.class));

        String mapAbsName = metadataMap.get("mapAbsName", String.class);
        // Example: "/maps/guide.ditamap" gives "guide.ditamap"; a value with no slash has
        // lastIndexOf -1, so the whole string is kept.
        String mapName = mapAbsName.substring(mapAbsName.lastIndexOf("/") + 1);
        metadata.setMapAbsName(mapAbsName);
        metadata.setMapName(mapName);

        metadata.setInitiator(metadataMap.get("initiator", String.class));
        metadata.setOutputPreset(metadataMap.get("preset", Preset.class));

        publishDto.setMetadata(metadata);

        AuthenticationDto auth = new AuthenticationDto();
        // The server address and publish user credentials from the configuration travel inside the
        // JSON payload.
        auth.setAemServerEndpoint(publishWorkflowConfiguration.aemUrl());
        auth.setUsername(publishWorkflowConfiguration.publishUser());
        auth.setPassword(publishWorkflowConfiguration.publishUserPassword());
        publishDto.setAuth(auth);

        // By default Gson skips null fields, so an entry whose link lookup failed has no link
        // value in the JSON.
        String payload = new Gson().toJson(publishDto);

        try {
            // HttpUtils throws RuntimeException for any non-200 status or transport error. Gson
            // parse errors are also runtime exceptions, so the catch below turns all of these into
            // a WorkflowException that fails the step.
            String responseString = httpUtils.postEntity(payload, HttpStatus.SC_OK);
            PublishTriggerResponseDto publishTriggerResponse = new Gson().fromJson(
                    responseString,
                    PublishTriggerResponseDto.class
            );

            // The execution id is stored under Constants.EXECUTION_ID in the item's metadata map.
            metadataMap.put(Constants.EXECUTION_ID, publishTriggerResponse.getExecutionId());
            log.info("MicroService responded with execution id {}", publishTriggerResponse.getExecutionId());
        } catch (RuntimeException e) {
            throw new WorkflowException(e);
        }


    }

    // Maps each path to a FileDto with its download link, passing null as the second argument. A
    // failure for one path is logged, and that entry gets a null link instead of aborting the
    // stream. The result therefore has one entry per input, in input order.
    private List<FileDto> getDirectDownloadLinkDetails(List<String> files, FileType fileType) {

        return files.stream()
                .map(x -> {
                    try {
                        return new FileDto(
                                x,
                                downloadLinkService.getDownloadLink(x, null),
                                fileType
                        );
                    } catch (Exception e) {
                        log.warn("Error in generating direct link to file {}", x, e);
                        return new FileDto(
                                x,
                                null,
                                fileType
                        );
                    }
                })
                .collect(Collectors.toList());
    }

    protected void bindDownloadLinkService(DirectDownloadLinkService downloadLinkService) {
        this.downloadLinkService = downloadLinkService;
    }

    // As in every unbind method here, the field is cleared only if it still holds the departing
    // service, so a newer binding is not lost.
    protected void unbindDownloadLinkService(DirectDownloadLinkService service) {
        if(this.downloadLinkService == service) {
            this.downloadLinkService = null;
        }
    }

    protected void bindWorkflowUtils(WorkflowUtils workflowUtils) {
        this.workflowUtils = workflowUtils;
    }

    protected void unbindWorkflowUtils(WorkflowUtils utils) {
        if(this.workflowUtils == utils) {
            this.workflowUtils = null;
        }
    }

    protected void bindHttpUtils(HttpUtils httpUtils) {
        this.httpUtils = httpUtils;
    }

    protected void unbindHttpUtils(HttpUtils utils) {
        if(this.httpUtils == utils) {
            this.httpUtils = null;
        }
    }

    protected void bindPublishWorkflowConfiguration(PublishWorkflowConfiguration publishWorkflowConfiguration) {
        this.publishWorkflowConfiguration = publishWorkflowConfiguration;
    }
    protected void unbindPublishWorkflowConfiguration(PublishWorkflowConfiguration configuration) {
        if(this.publishWorkflowConfiguration == configuration) {
            this.publishWorkflowConfiguration = null;
        }
    }
}
