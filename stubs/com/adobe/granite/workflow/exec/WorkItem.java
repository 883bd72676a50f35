/* Stand-in for the Granite workflow API (com.adobe.granite.workflow): the work item a process step is given. */
package com.adobe.granite.workflow.exec;

public class WorkItem {
    private final Workflow workflow;
    private final WorkflowData workflowData;

    public WorkItem(Workflow workflow, WorkflowData workflowData) {
        this.workflow = workflow;
        this.workflowData = workflowData;
    }

    public Workflow getWorkflow() {
        return workflow;
    }

    public WorkflowData getWorkflowData() {
        return workflowData;
    }
}
