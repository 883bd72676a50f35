/* Stand-in for the Granite workflow API (com.adobe.granite.workflow): a running workflow. */
package com.adobe.granite.workflow.exec;

public class Workflow {
    private final String initiator;

    public Workflow(String initiator) {
        this.initiator = initiator;
    }

    public String getInitiator() {
        return initiator;
    }
}
