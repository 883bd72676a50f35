/*
 * Stand-in for the CQ workflow engine (com.day.cq.workflow): hands out sessions and records each workflow
 * started through them, as the engine would queue it.
 */
package com.day.cq.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jcr.Session;

public class WorkflowService {
    private final List<String> started = new CopyOnWriteArrayList<>();

    /**
     * The JCR session is ignored here, unlike CQ, which binds to it.
     */
    public WorkflowSession getWorkflowSession(Session session) {
        return new WorkflowSession(started);
    }

    public List<String> getStartedWorkflows() {
        return started;
    }
}
