/* Stand-in for the Granite workflow API (com.adobe.granite.workflow): the payload and metadata of a workflow. */
package com.adobe.granite.workflow.exec;

import com.adobe.granite.workflow.metadata.MetaDataMap;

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
