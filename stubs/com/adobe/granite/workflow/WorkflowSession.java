/*
 * Stand-in for the Granite workflow engine's session (com.adobe.granite.workflow): a model is known by its id,
 * and each started workflow is recorded, as the engine would queue it.
 */
package com.adobe.granite.workflow;

import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.model.WorkflowModel;

import java.util.ArrayList;
import java.util.List;

public class WorkflowSession {
    private final List<String> started = new ArrayList<>();

    public WorkflowModel getModel(String id) throws WorkflowException {
        if (id == null || !id.startsWith("/")) {
            throw new WorkflowException("No workflow model " + id);
        }
        return new WorkflowModel(id);
    }

    public WorkflowData newWorkflowData(String payloadType, Object payload) {
        return new WorkflowData(payload);
    }

    public void startWorkflow(WorkflowModel model, WorkflowData data) {
        started.add(model.getId() + " on " + data.getPayload() + " with " + data.getMetaDataMap());
    }

    public List<String> getStartedWorkflows() {
        return started;
    }
}
