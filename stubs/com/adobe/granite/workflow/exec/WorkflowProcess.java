/* Stand-in for the Granite workflow API (com.adobe.granite.workflow): a process step of a workflow model. */
package com.adobe.granite.workflow.exec;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.metadata.MetaDataMap;

public interface WorkflowProcess {
    void execute(WorkItem item, WorkflowSession session, MetaDataMap args) throws WorkflowException;
}
