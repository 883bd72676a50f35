/* Stand-in for the CQ workflow engine's session (com.day.cq.workflow): starts workflows by model id. */
package com.day.cq.workflow;

import com.day.cq.workflow.exec.WorkflowData;
import com.day.cq.workflow.model.WorkflowModel;

import java.util.List;

public class WorkflowSession {
    private final List<String> started;

    WorkflowSession(List<String> started) {
        this.started = started;
    }

    public WorkflowModel getModel(String id) throws WorkflowException {
        if (id == null || !id.startsWith("/")) {
            throw new WorkflowException("No workflow model " + id);
        }
        return new WorkflowModel(id);
    }

    public WorkflowData newWorkflowData(String payloadType, Object payload) {
        return new WorkflowData(payload);
    }

    /**
     * This only records the model, payload and metadata as text, and nothing runs, unlike the CQ
     * engine.
     */
    public void startWorkflow(WorkflowModel model, WorkflowData data) {
        started.add(model.getId() + " on " + data.getPayload() + " with " + data.getMetaDataMap());
    }
}
