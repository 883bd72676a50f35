/* Stand-in for the CQ workflow API (com.day.cq.workflow): workflow metadata. */
package com.day.cq.workflow.metadata;

import java.util.TreeMap;

public class MetaDataMap extends TreeMap<String, Object> {
}
