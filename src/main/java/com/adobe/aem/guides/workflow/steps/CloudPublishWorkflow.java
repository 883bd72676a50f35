/*
 * Hands a cloud publish off to a Sling job instead of doing it inside the workflow step. execute
 * copies the output history path, initiator, payload, output name, native-publishing flag and
 * optional template path from the workflow metadata into a job property map. It derives an
 * execution id from the last segment of the output history path. It then queues a job on the cloud
 * publish topic and returns without waiting for it.
 */
package com.adobe.aem.guides.workflow.steps;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.event.jobs.Job;
import org.apache.sling.event.jobs.JobManager;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = WorkflowProcess.class, property = {
        "service.description=Cloud Publish Workflow Starter",
        "service.vendor=Adobe"

})
public class CloudPublishWorkflow implements WorkflowProcess {

    private static final Logger log = LoggerFactory.getLogger(CloudPublishWorkflow.class);

    // Injected by OSGi; execute has no other way to create the publishing job.
    @Reference
    private JobManager jobManager;

    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
        log.info("Started workflow to publish using publish microservice");
        WorkflowData workflowData = item.getWorkflowData();
        MetaDataMap metaDataMap = workflowData.getMetaDataMap();

        String outputHistoryPath = metaDataMap.get(Constants.OUTPUT_HISTORY_PATH, String.class);
        String isNativePublishing = metaDataMap.get(Constants.NATIVE_PUBLISHING_MARKER, String.class);

        Map<String, Object> jobData = new HashMap<>();
        jobData.put(Constants.OUTPUT_HISTORY_PATH, outputHistoryPath);
        jobData.put(Constants.PUBLISH_INITIATOR, item.getWorkflow().getInitiator());
        // The workflow payload's string form is passed on as the map name.
        jobData.put(Constants.MAP_ABS_NAME, workflowData.getPayload().toString());
        jobData.put(Constants.OUTPUT_NAME,metaDataMap.get(Constants.OUTPUT_NAME, String.class));
        // Any non-empty marker value becomes true; an absent or empty value becomes false, so the
        // job always gets a Boolean.
        jobData.put(Constants.NATIVE_PUBLISHING_MARKER, !StringUtils.isEmpty(isNativePublishing));
        jobData.put(Constants.EXECUTION_ID, getExecutionIdFromOutputHistory(outputHistoryPath));
        //use template path in case it has been specified
        String templatePath = metaDataMap.get(Constants.TEMPLATE_PATH, String.class);
        // When no template path is set, the key is left out of the job properties entirely rather
        // than stored as empty.
        if(!StringUtils.isEmpty(templatePath)) {
            jobData.put(Constants.TEMPLATE_PATH, templatePath);
        }
        log.info("Offloading template setup via a Sling job");
        // add() only queues the job, so this step finishes as soon as the job is queued.
        Job publishingJob =  jobManager.createJob(Constants.CLOUD_PUBLISH_TOPIC).properties(jobData).add();
        log.info("job created with {}", publishingJob.getId());
    }

    // Returns the last path segment, ignoring one trailing slash, e.g. "/a/b/123/" becomes
    // "/a/b/123" and then "123".
    String getExecutionIdFromOutputHistory(String outputHistoryPath) {
        String result = outputHistoryPath;
        // The path must be non-null and non-empty, since its last character is read directly.
        if (outputHistoryPath.charAt(outputHistoryPath.length() - 1) == '/') {
            result = outputHistoryPath.substring(0, outputHistoryPath.length() - 1);
        }
        // With no slash, lastIndexOf gives -1, so the whole string is returned.
        return result.substring(result.lastIndexOf('/') + 1);
    }
}
