package com.adobe.aem.guides.workflow.steps;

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

    @Reference
    private JobManager jobManager;

    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
        log.info("Started workflow to publish using publish microservice");
        WorkflowData workflowData = item.getWorkflowData();
        MetaDataMap metaDataMap = workflowData.getMetaDataMap();

        String outputHistoryPath = metaDataMap.get("outputHistoryPath", String.class);
        String isNativePublishing = metaDataMap.get("nodejs", String.class);

        Map<String, Object> jobData = new HashMap<>();
        jobData.put("outputHistoryPath", outputHistoryPath);
        jobData.put("initiator", item.getWorkflow().getInitiator());
        jobData.put("mapAbsName", workflowData.getPayload().toString());
        jobData.put("outputName",metaDataMap.get("outputName", String.class));
        jobData.put("nodejs", !StringUtils.isEmpty(isNativePublishing));
        jobData.put("executionId", getExecutionIdFromOutputHistory(outputHistoryPath));
        //use template path in case it has been specified
        String templatePath = metaDataMap.get("templatePath", String.class);
        if(!StringUtils.isEmpty(templatePath)) {
            jobData.put("templatePath", templatePath);
        }
        log.info("Offloading template setup via a Sling job");
        Job publishingJob =  jobManager.createJob("com/adobe/guides/publish/microservice").properties(jobData).add();
        log.info("job created with {}", publishingJob.getId());
    }

    String getExecutionIdFromOutputHistory(String outputHistoryPath) {
        String result = outputHistoryPath;
        if (outputHistoryPath.charAt(outputHistoryPath.length() - 1) == '/') {
            result = outputHistoryPath.substring(0, outputHistoryPath.length() - 1);
        }
        return result.substring(result.lastIndexOf('/') + 1);
    }
}
