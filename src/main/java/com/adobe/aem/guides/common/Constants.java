/*
 * Shared string constants: an HTTP header name with the JSON media type value to pair with it,
 * plus key names for dependencies, images, common ancestor, output history path, statuses and
 * execution id.
 */
package com.adobe.aem.guides.common;

public class Constants {
    public static final String CONTENT_TYPE = "content-type";
    public static final String JSON_CONTENT_TYPE = "application/json";
    public static final String DEPENDENCIES = "dependencies";
    public static final String IMAGES = "images";
    public static final String COMMON_ANCESTOR = "commonAncestor";
    public static final String OUTPUT_HISTORY_PATH = "outputHistoryPath";
    /**
     * The two status keys are separate names, so a value stored under one is not found under the
     * other.
     */
    public static final String CLOUD_STATUS_PROPERTY = "cloudStatus";
    public static final String OUTPUT_STATUS_PROPERTY = "outputStatus";
    public static final String EXECUTION_ID = "executionId";
}
