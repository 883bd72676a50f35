/*
 * Reads the metadata map of a workflow item's data and throws WorkflowException when the data or
 * its map is null. getMetadata adds a typed key lookup on top of it, so both methods fail the same
 * way when the data is missing.
 */
package com.adobe.aem.guides.utils;

import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service(value = WorkflowUtils.class)
public class WorkflowUtils {

    private static final Logger log = LoggerFactory.getLogger(WorkflowUtils.class);

    public MetaDataMap getMetadataMap(WorkItem item) throws WorkflowException {
        WorkflowData workflowData = item.getWorkflowData();
        if(workflowData != null && workflowData.getMetaDataMap() != null) {
            return workflowData.getMetaDataMap();
        }
        log.warn("Issue with workflow data");
        throw new WorkflowException("Empty workflow data");
    }

    /**
     * Conversion to the requested type is left to MetaDataMap.get(key, type).
     */
    public <T> T getMetadata(WorkItem item, String key, Class<T> type) throws WorkflowException {
        return getMetadataMap(item).get(key, type);
    }
}
