/* Stand-in for the Granite workflow API (com.adobe.granite.workflow). */
package com.adobe.granite.workflow;

public class WorkflowException extends Exception {
    public WorkflowException(String message) {
        super(message);
    }

    public WorkflowException(Throwable cause) {
        super(cause);
    }
}
