/*
 * Workflow step that, when the publish preset asks for it, starts a follow-up workflow describing
 * the generated output. It reads the preset from the item's metadata and loads the output history
 * record through PublishStatusService. It then starts the preset's post-publish workflow model on
 * the map path. That workflow's metadata carries the output name, generated path, type, title,
 * success flag, log path, generation time and initiator. Failures while doing this are logged and
 * swallowed, so this step itself completes either way.
 */
package com.adobe.aem.guides.workflow.steps;

import com.adobe.aem.guides.common.Status;
import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dao.OutputHistoryDao;
import com.adobe.aem.guides.services.PublishStatusService;
import com.adobe.aem.guides.utils.WorkflowUtils;
import com.adobe.fmdita.output.Preset;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.adobe.granite.workflow.model.WorkflowModel;

import javax.jcr.RepositoryException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
@Properties({
        @Property(name = "service.description", value = "Cloud Publishing: Ingest Logs"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Cloud Publishing: Ingest Logs"),
})
public class PostGenerationStep implements WorkflowProcess {

    // Metadata key under which the started workflow receives the output history path; it is public
    // so other code can read the same key.
    public static final String WORKFLOW_OUTPUT_HISTORY_PATH = "outputHistoryPath";
    private static final Logger log = LoggerFactory.getLogger(PostGenerationStep.class);

    @Reference
    WorkflowUtils workflowUtils;

    @Reference
    PublishStatusService statusService;

    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {

        MetaDataMap metadataMap = workflowUtils.getMetadataMap(item);
        Preset preset = metadataMap.get("preset", Preset.class);

        // Both conditions are needed: the flag must be on and the model id must be non-empty,
        // since isNotEmpty is false for both null and "". Otherwise the step does nothing.
        if(preset.performPostPublish && StringUtils.isNotEmpty(preset.postPublishWorkflow)) {
            log.info("Post workflow setting is checked, will start the workflow {}", preset.postPublishWorkflow);
            // Catching Exception keeps errors from the history lookup or from starting the new
            // workflow from failing this step.
            try {
                OutputHistoryDao outputHistoryDao = statusService.getOutputHistory(preset.outputHistoryPath);
                startPostGenerationWorkflow(outputHistoryDao, wfSession, metadataMap, preset);
            } catch (Exception e) {
                log.error("Error in calling post generation workflow. We will not retry the workflow", e);
            }
        }
    }

    void startPostGenerationWorkflow(OutputHistoryDao outputHistoryDao, WorkflowSession wfSession, MetaDataMap metadataMap, Preset preset) throws WorkflowException, RepositoryException {
        // The model id comes from the preset, and the new workflow's payload is a JCR path set to
        // the map's absolute path.
        WorkflowModel wfModel = wfSession.getModel(preset.postPublishWorkflow);
        WorkflowData wfData = wfSession.newWorkflowData(Constants.JCR_PATH, metadataMap.get(Constants.MAP_ABS_NAME, String.class));

        Status status = outputHistoryDao.getCloudStatus();


        wfData.getMetaDataMap().put(Constants.OUTPUT_NAME, preset.outputName);
        // Example: targetPath "/out" and fileName "guide.pdf" give "/out/guide.pdf"; this is plain
        // string concatenation.
        wfData.getMetaDataMap().put(Constants.GENERATED_PATH, preset.targetPath + "/" + preset.fileName);
        wfData.getMetaDataMap().put(Constants.OUTPUT_TYPE, preset.outputType);
        wfData.getMetaDataMap().put(Constants.OUTPUT_TITLE, preset.outputTitle);
        wfData.getMetaDataMap().put(WORKFLOW_OUTPUT_HISTORY_PATH, preset.outputHistoryPath);
        // The flag is true only when the cloud status is COMPLETED; FAILED, any other status or
        // null all give false.
        wfData.getMetaDataMap().put(Constants.IS_SUCCESS, status == Status.COMPLETED);
        // FilenameUtils.concat joins the history path and the logs node name, and separatorsToUnix
        // keeps forward slashes on every platform, e.g. "/var/history/h1" becomes
        // "/var/history/h1/" followed by the node name.
        wfData.getMetaDataMap().put(Constants.LOG_PATH, FilenameUtils.separatorsToUnix(FilenameUtils.concat(preset.outputHistoryPath, Constants.LOGS_NODE_NAME)));
        wfData.getMetaDataMap().put(Constants.GENERATED_TIME, outputHistoryDao.getGeneratedTime());

        wfData.getMetaDataMap().put(Constants.PUBLISH_INITIATOR, outputHistoryDao.getInitiator());

        log.info("Starting workflow {}", preset.postPublishWorkflow);
        wfSession.startWorkflow(wfModel, wfData);
    }


    protected void bindWorkflowUtils(WorkflowUtils workflowUtils) {
        this.workflowUtils = workflowUtils;
    }

    protected void unbindWorkflowUtils(WorkflowUtils utils) {
        if(this.workflowUtils == utils) {
            this.workflowUtils = null;
        }
    }

    protected void bindStatusService(PublishStatusService statusService) {
        this.statusService = statusService;
    }

    protected void unbindStatusService(PublishStatusService service) {
        if(this.statusService == service) {
            this.statusService = null;
        }
    }
}
