/* Stand-in for the CQ workflow API (com.day.cq.workflow): the payload and metadata of a workflow. */
package com.day.cq.workflow.exec;

public class WorkflowData extends com.adobe.granite.workflow.exec.WorkflowData {
    public WorkflowData(Object payload) {
        super(payload);
    }
}
