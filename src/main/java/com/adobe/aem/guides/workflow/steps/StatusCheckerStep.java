/*
 * Workflow step that polls the cloud status property on the output history node until it reads
 * COMPLETED or FAILED or the polling budget runs out. It logs in with a service-user resolver and
 * first checks that the node and the property exist. On each interval it discards the session's
 * cached state and reads the property again. The step succeeds only on COMPLETED; FAILED, a
 * timeout, and repository, login or interruption errors all end in WorkflowException. The two
 * setters change the budget and interval that later calls use.
 */
package com.adobe.aem.guides.workflow.steps;

import com.adobe.aem.guides.common.Constants;
import com.adobe.aem.guides.common.Status;
import com.adobe.aem.guides.utils.WorkflowUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.LoginException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
@Properties({
        @Property(name = "service.description", value = "Cloud Publishing: Status Checker"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Cloud Publishing: Status Checker"),
})
public class StatusCheckerStep implements WorkflowProcess {


    private static final Logger log = LoggerFactory.getLogger(StatusCheckerStep.class);

    @Reference
    ClosableResourceFactory closableResourceFactory;

    @Reference
    WorkflowUtils workflowUtils;

    // 2 hours
    private int totalPollingDurationMil = 2 * 60 * 60 * 1000;

    // 1 min
    private int pollIntervalMil = 60 * 1000;

    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
        // Try-with-resources closes the service-user resolver on every exit, including the
        // WorkflowExceptions thrown inside.
        try (ClosableResolver loggedInResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = loggedInResolver.getResolver().adaptTo(Session.class);

            // The budget counter is local, so each execution starts with the full duration.
            int remainingDuration = totalPollingDurationMil;
            String outputHistoryPath = workflowUtils.getMetadata(item, Constants.OUTPUT_HISTORY_PATH, String.class);
            if(!session.nodeExists(outputHistoryPath)) {
                log.error("{} missing. Will not be able to check status", outputHistoryPath);
                throw new WorkflowException("output history node missing");
            }
            if(!session.getNode(outputHistoryPath).hasProperty(Constants.CLOUD_STATUS_PROPERTY)) {
                log.error("{} property missing on node {}. Will not be able to check status", Constants.CLOUD_STATUS_PROPERTY, outputHistoryPath);
                throw new WorkflowException("cloud status property missing ");
            }
            Status status = null;
            // Worked example with the defaults of 7,200,000 ms and 60,000 ms: reads happen at
            // remaining 7,200,000, 7,140,000 and so on down to 0. That is 121 reads and 120
            // sleeps, about two hours in all.
            while (remainingDuration >= 0) {
                // refresh(false) drops cached and pending state, so each read sees the value most
                // recently saved to the repository.
                session.refresh(false);
                status = Status.fromValue(session.getNode(outputHistoryPath).getProperty(Constants.CLOUD_STATUS_PROPERTY).getString());
                if(status == Status.COMPLETED || status == Status.FAILED) {
                    log.info("Polling completed successfully");
                    break;
                }
                remainingDuration -= pollIntervalMil;
                // Skipping the sleep once the budget is negative avoids waiting when no further
                // read will follow.
                if (remainingDuration >= 0) {
                    Thread.sleep(pollIntervalMil);
                }
            }

            // FAILED, running out of budget, or a negative budget that skips the loop and leaves
            // status null all throw here.
            if(status != Status.COMPLETED) {
                throw new WorkflowException("Publishing job has not yet completed. Retry again");
            }
        } catch (InterruptedException | RepositoryException | LoginException e) {
            // Only sleep interruption, repository and login errors are wrapped here; the
            // WorkflowExceptions thrown above pass through unchanged.
            log.error("Error in checking publishing status");
            throw new WorkflowException(e);
        }
    }

    // Takes effect for executions that start after the call, because execute copies the value into
    // its local counter.
    public void setTotalPollingDurationMil(int totalPollingDurationMil) {
        this.totalPollingDurationMil = totalPollingDurationMil;
    }

    public void setPollIntervalMil(int pollIntervalMil) {
        this.pollIntervalMil = pollIntervalMil;
    }

    protected void bindClosableResourceFactory(ClosableResourceFactory closableResourceFactory) {
        this.closableResourceFactory = closableResourceFactory;
    }

    protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
        if(this.closableResourceFactory == factory) {
            this.closableResourceFactory = null;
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
}
