/* Stand-in for the Granite workflow API (com.adobe.granite.workflow): workflow metadata, read as a type. */
package com.adobe.granite.workflow.metadata;

import java.util.TreeMap;

/**
 * Here a TreeMap class; in Granite an interface.
 */
public class MetaDataMap extends TreeMap<String, Object> {

    /** The value as the type: a string is converted to a boolean or a number where that is asked. */
    public <T> T get(String name, Class<T> type) {
        Object value = get(name);
        if (value == null || type.isInstance(value)) {
            return type.cast(value);
        }
        String text = value.toString();
        if (type == String.class) {
            return type.cast(text);
        }
        if (type == Boolean.class) {
            return type.cast(Boolean.valueOf(text));
        }
        if (type == Long.class) {
            return type.cast(Long.valueOf(text));
        }
        return null;
    }
}
