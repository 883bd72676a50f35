/* Stand-in for the CQ workflow API (com.day.cq.workflow): a workflow model, known by its id. */
package com.day.cq.workflow.model;

public class WorkflowModel {
    private final String id;

    public WorkflowModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
