/* Stand-in for the CQ workflow API (com.day.cq.workflow): a workflow model, known by its id. */
package com.day.cq.workflow.model;

public class WorkflowModel extends com.adobe.granite.workflow.model.WorkflowModel {
    public WorkflowModel(String id) {
        super(id);
    }
}
