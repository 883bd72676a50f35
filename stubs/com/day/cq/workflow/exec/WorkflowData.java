/* Stand-in for the CQ workflow API (com.day.cq.workflow): the payload and metadata of a workflow. */
package com.day.cq.workflow.exec;

import com.day.cq.workflow.metadata.MetaDataMap;

public class WorkflowData {
    private final Object payload;
    private final MetaDataMap metaDataMap = new MetaDataMap();

    public WorkflowData(Object payload) {
        this.payload = payload;
    }

    public Object getPayload() {
        return payload;
    }

    public MetaDataMap getMetaDataMap() {
        return metaDataMap;
    }
}
