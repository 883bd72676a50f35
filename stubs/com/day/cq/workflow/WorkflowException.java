/* Stand-in for the CQ workflow API (com.day.cq.workflow). */
package com.day.cq.workflow;

public class WorkflowException extends Exception {
    public WorkflowException(String message) {
        super(message);
    }
}
