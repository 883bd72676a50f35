/* Stand-in for the Granite workflow API (com.adobe.granite.workflow): a workflow model, known by its id. */
package com.adobe.granite.workflow.model;

public class WorkflowModel {
    private final String id;

    public WorkflowModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
