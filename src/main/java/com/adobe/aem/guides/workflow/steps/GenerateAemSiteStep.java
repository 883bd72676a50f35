/*
 * Registers a workflow process step that generates nothing: when a workflow runs it, it only logs
 * a warning and returns.
 */
package com.adobe.aem.guides.workflow.steps;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowProcess;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = true)
@Service
@Properties({
        // The description and vendor identify the OSGi service, and process.label names the step
        // in the workflow model.
        @Property(name = "service.description", value = "Cloud Publishing: Generate Aem Site"),
        @Property(name = "service.vendor", value = "Adobe"),
        @Property(name = "process.label", value = "Cloud Publishing: Generate Aem Site"),
})
public class GenerateAemSiteStep implements WorkflowProcess {
    private static final Logger log = LoggerFactory.getLogger(GenerateAemSiteStep.class);

    @Override
    public void execute(WorkItem item, WorkflowSession wfSession, MetaDataMap args) throws WorkflowException {
        // The work item, session and arguments are all ignored, and no WorkflowException is
        // thrown, so the step always returns normally.
        log.warn("AEM Site not yet supported");
    }
}
