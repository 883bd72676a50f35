/*
 * Ends the publish chain: next returns null. execute writes the last-published time and path onto
 * the stored preset node, unless publishing is native. It then reads the output-history record by
 * path and, when post-publishing is enabled with a workflow name, saves the record as
 * POST_PUBLISHING and starts that workflow. The same record then gets the total duration,
 * generation time, FINISHED status and title, is saved again and has its log converted to HTML. A
 * failure in any step before the log conversion is wrapped in a GuidesException, while a
 * conversion failure is only logged.
 */
package com.adobe.aem.guides.job;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dao.OutputHistoryDao;
import com.adobe.aem.guides.model.PublishJobModel;
import com.adobe.aem.guides.services.PublishStatusService;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.exception.GuidesException;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.rest.output.LogToHtml;
import com.adobe.aem.guides.common.Status;
import com.adobe.guides.core.dto.PresetDto;
import com.day.cq.workflow.WorkflowException;
import com.day.cq.workflow.WorkflowService;
import com.day.cq.workflow.WorkflowSession;
import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import java.util.Calendar;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.JcrConstants;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Final publish job step: records the publishing details, optionally starts the
 * post-publish workflow, marks the output history as finished and converts the logs to HTML.
 */
@Component(service = PostGenerationStep.class)
public class PostGenerationStep implements PublishJobStep {

    /**
     * Used by convertLogs so a conversion failure is recorded without failing the job.
     */
    private static final Logger log = LoggerFactory.getLogger(PostGenerationStep.class);

    /**
     * Reads and saves the output-history record by path.
     */
    @Reference
    private PublishStatusService statusService;

    /**
     * Gives a workflow session built on the step's JCR session.
     */
    @Reference
    private WorkflowService workflowService;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Override
    public boolean execute(PublishJobModel jobData) {

        // One service session covers the preset update, the workflow start and the log conversion.
        try (ClosableResolver loggedInResolver = closableResourceFactory
                .getResolver("fmdita-serviceuser")) {
            Session session = loggedInResolver.getResolver().adaptTo(Session.class);
            PresetDto preset = jobData.getPresetDto();
            // Start time in epoch milliseconds, set earlier on the model and used for the total
            // duration.
            Long startTime = jobData.getStartTime();
            // Runs before the history record is read; for native publishing it writes nothing.
            updatePresetNodeWithPublishingDetails(jobData, session);
            String outputHistoryPath = jobData.getOutputHistoryPath();
            OutputHistoryDao outputHistory = statusService.getOutputHistory(outputHistoryPath);
            // Both conditions are needed: the flag alone, with an empty workflow name, starts
            // nothing.
            if (preset.getPerformPostPublish() && StringUtils.isNotEmpty(preset.getPostPublishWorkflow())) {
                // Saved before the workflow starts, so the POST_PUBLISHING status is stored while
                // the workflow is being launched.
                outputHistory.setOutputStatus(Status.POST_PUBLISHING.toString());
                statusService.saveOutputHistory(outputHistoryPath, outputHistory);
                startPostGenerationWorkflow(jobData.getOutputHistoryPath(), outputHistory, session,
                        jobData.getMapPath(), preset);
            }
            // Covers the whole job up to now: a start of 1000 and a current time of 6500 give 5500
            // ms.
            Long totalExecutionTime = System.currentTimeMillis() - startTime;
            outputHistory.setGeneratedIn(totalExecutionTime);
            // A separate clock read, so it can be slightly later than the one used for the
            // duration.
            outputHistory.setGeneratedTime(System.currentTimeMillis());
            // Overwrites POST_PUBLISHING when a workflow was started.
            outputHistory.setOutputStatus(Status.FINISHED.toString());
            outputHistory.setOutputTitle(jobData.getPresetDto().getFileName());
            statusService.saveOutputHistory(outputHistoryPath, outputHistory);
            // Runs after the final save; convertLogs catches its own errors, so the job still
            // reports success.
            convertLogs(outputHistoryPath, session);

        } catch (Exception e) {
            throw new GuidesException("Error in calling post generation workflow for executionId "
                    + jobData.getExecutionId(), e);
        }
        return true;
    }

    /**
     * Leaves the node untouched when no preset node exists or publishing is native. Otherwise it
     * stores the current time and target path plus "/" plus file name, such as
     * "/content/dam/out/book.pdf", and saves the session.
     */
    private static void updatePresetNodeWithPublishingDetails(PublishJobModel jobData,
            Session session) throws RepositoryException {
        Node presetNode = Preset
                .getPresetNode(jobData.getMapPath(), session, jobData.getOutputName());
        if (presetNode != null && !jobData.isNativePublishing()) {
            String targetPath = jobData.getPresetDto().getTargetPath();
            String fileName = jobData.getPresetDto().getFileName();
            presetNode.setProperty("fmdita-lastPublished", Calendar.getInstance());
            presetNode.setProperty("fmdita-lastPublishedPath", targetPath + "/" + fileName);
            session.save();
        }
    }

    /**
     * Starts the preset's workflow on the map path with output metadata. IS_SUCCESS is true only
     * when the record's cloud status is FINISHED. The generated time and initiator come from the
     * record as it is before execute sets the new generated time. The log path joins the history
     * path and the logs node name with '/' separators.
     */
    void startPostGenerationWorkflow(String outputHistoryPath,
            OutputHistoryDao outputHistoryDao, Session session, String mapPath, PresetDto preset)
            throws WorkflowException {
        WorkflowSession wfSession = workflowService.getWorkflowSession(session);
        // The workflow model is looked up by the name stored in the preset.
        WorkflowModel wfModel = wfSession.getModel(preset.getPostPublishWorkflow());
        WorkflowData wfData = wfSession.newWorkflowData(Constants.JCR_PATH, mapPath); //absolute JCR path to the DITA map
        Status status = outputHistoryDao.getCloudStatus();
        wfData.getMetaDataMap().put(Constants.OUTPUT_NAME, preset.getOutputName());
        wfData.getMetaDataMap().put(Constants.GENERATED_PATH, preset.getTargetPath() + "/" + preset.getFileName());
        wfData.getMetaDataMap().put(Constants.OUTPUT_TYPE, preset.getOutputType());
        wfData.getMetaDataMap().put(Constants.OUTPUT_TITLE, preset.getOutputTitle());
        wfData.getMetaDataMap().put(Constants.OUTPUT_HISTORY_PATH, outputHistoryPath);
        wfData.getMetaDataMap().put(Constants.IS_SUCCESS, status == Status.FINISHED);
        wfData.getMetaDataMap().put(Constants.LOG_PATH, FilenameUtils.separatorsToUnix(FilenameUtils.concat(outputHistoryPath, Constants.LOGS_NODE_NAME)));
        wfData.getMetaDataMap().put(Constants.GENERATED_TIME, outputHistoryDao.getGeneratedTime());
        wfData.getMetaDataMap().put(Constants.PUBLISH_INITIATOR, outputHistoryDao.getInitiator());
        wfSession.startWorkflow(wfModel, wfData);
    }

    /**
     * A null next step ends the chain.
     */
    @Override
    public PublishJobStep next() {
        return null;
    }

    /**
     * Reads the jcr:content node of the logs node under the output-history path and saves its HTML
     * form. Every exception is caught here and logged, so a missing log node does not fail the
     * step.
     */
    private void convertLogs(String outputHistoryPath, Session session) {
        try {
            Node logContentNode = session.getNode(
                    outputHistoryPath + "/" + Constants.LOGS_NODE_NAME + "/" + JcrConstants.JCR_CONTENT);
            LogToHtml log2html = new LogToHtml(outputHistoryPath + "/" + Constants.LOGS_NODE_NAME, "/var/dxml/logs", session);
            log2html.saveHtmlString(logContentNode, session);
        } catch (Exception e) {
            log.error("Error in converting logs to HTML", e);
        }
    }
}
