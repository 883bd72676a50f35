/* Stand-in for AEM Guides core (com.adobe.fmdita): path helpers. */
package com.adobe.fmdita.common;

import org.apache.commons.lang.StringUtils;

public class PathUtils {
    private PathUtils() {
    }

    public static String getNodeName(String path) {
        return StringUtils.substringAfterLast(StringUtils.removeEnd(path, "/"), "/");
    }
}
