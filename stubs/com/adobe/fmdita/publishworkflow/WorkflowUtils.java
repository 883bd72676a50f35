/* Stand-in for AEM Guides core (com.adobe.fmdita): workflow helpers of publishing. */
package com.adobe.fmdita.publishworkflow;

import com.adobe.granite.workflow.metadata.MetaDataMap;

import java.util.HashMap;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;

public class WorkflowUtils {
    private WorkflowUtils() {
    }

    /** The map's metadata properties named in the list, passed on to DITA-OT as properties. */
    public static HashMap<String, Object> getPropList(MetaDataMap args, Logger log, String mapPath,
            String[] metadataList, Session session) {
        HashMap<String, Object> props = new HashMap<>();
        if (metadataList == null) {
            return props;
        }
        try {
            String metadataPath = mapPath + "/jcr:content/metadata";
            Node metadata = session.nodeExists(metadataPath) ? session.getNode(metadataPath) : null;
            for (String name : metadataList) {
                if (metadata != null && metadata.hasProperty(name)) {
                    props.put(name, metadata.getProperty(name).getString());
                }
            }
        } catch (RepositoryException e) {
            log.warn("Metadata of {} not readable", mapPath, e);
        }
        return props;
    }
}
