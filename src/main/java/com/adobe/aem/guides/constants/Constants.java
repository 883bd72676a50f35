/*
 * Holds shared constants for publishing: property keys, node names, MIME types, event registration
 * labels and temporary storage paths. The on-disk paths are built from a root that is SLING_HOME
 * when it is set and a test directory otherwise. The repository temp path is joined from a parent
 * path and a folder name.
 */
package com.adobe.aem.guides.constants;

import com.adobe.fmdita.common.UtilConstants;

public class Constants {
    /**
     * The constructor is private so the class is used only through its static members.
     */
    private Constants() {
    }

    /**
     * Resolved once, when the class initializes, so SLING_HOME must already be set by then or the
     * test directory is used. The fallback is the same text as SLING_HOME_FOR_TESTS.
     */
    public static final String EXECUTION_HOME = UtilConstants.SLING_HOME != null
            ? UtilConstants.SLING_HOME
            : "./src/test/resources/dirForRunningTests";

    /**
     * With SLING_HOME null this becomes ./src/test/resources/dirForRunningTests/guides/temp, and
     * LOCAL_PATH_ZIP below ends in /guides/zips instead.
     */
    public static final String LOCAL_PATH = EXECUTION_HOME + "/guides/temp";
    public static final String LOCAL_PATH_ZIP = EXECUTION_HOME + "/guides/zips";

    public static final String MIME_TYPE_ZIP = "application/zip";
    public static final String MIME_TYPE_PDF = "application/pdf";
    public static final String MIME_TYPE_TEXT = "text/plain";

    /**
     * A fixed constant rather than a setting, so it cannot change at run time.
     */
    public static final boolean USE_LOCAL_DISK = true;

    public static final String OUTPUT_STATUS_PROPERTY = "outputStatus";

    public static final String GENERATED_PATH = "generatedPath";
    public static final String GENERATED_TIME = "generatedTime";
    public static final String OUTPUT_TYPE = "outputType";

    public static final String DELIVERY_TYPE = "journal";

    public static final String JCR_PATH = "JCR_PATH";

    public static final String LOG_PATH = "logPath";

    public static final String OUTPUT_TITLE = "outputTitle";

    public static final String IS_SUCCESS = "isSuccess";

    public static final String EXECUTION_ID = "executionId";

    public static final String DITA_OT_ZIP_NODE_NAME = "ditaot.zip";
    public static final String SCHEMA_ZIP_NODE_NAME = "schema.zip";
    public static final String LOGS_NODE_NAME = "logs.txt";
    public final static String PUBLISH_INITIATOR = "initiator";
    public static final String MAP_ABS_NAME = "mapAbsName";
    public static final String OUTPUT_NAME = "outputName";

    public static final String TEMPLATE_PATH = "templatePath";
    public static final String NATIVE_PUBLISHING_MARKER = "nodejs";

    public static final String OUTPUT_HISTORY_PATH = "outputHistoryPath";
    public static final String CLOUD_STATUS_PROPERTY = "cloudStatus";
    public static final String ASSETS_ZIP_NODE_NAME = "assets.zip";

    public static final String CLOUD_PUBLISH_TOPIC = "com/adobe/guides/publish/microservice";
    public static final String EVENT_CODE = "aem.guides.status.events";
    public static final String PROVIDER_LABEL = "AEM Guides Provider";
    public static final String PROVIDER_DESCRIPTION = "AEM Guides Event Provider for Publishing Events";
    public static final String DOC_URL = "https://experienceleague.adobe.com/docs/experience-manager-guides-learn/tutorials/overview.html?lang=en";
    public static final String METADATA_LABEL = "AEM Guides Status Events";
    public static final String METADATA_DESCRIPTION = "AEM Guides Events for Publishing Status Updates";
    public static final String REGISTRATION_DESCRIPTION = "AEM Guides Event Registration for Publishing";
    public static final String REGISTRATION_NAME = "AEM Guides Event Registration";
    public static final String SLING_HOME_FOR_TESTS = "./src/test/resources/dirForRunningTests";

    public static final String PUBLISHING_TEMP_STORAGE_PARENT = "/var/dxml/temp";
    public static final String PUBLISHING_TEMP_FOLDER_NAME = "publishing";
    /**
     * Resolves to /var/dxml/temp/publishing, so changing either part above also moves this path.
     */
    public static final String PUBLISHING_TEMP_STORAGE = PUBLISHING_TEMP_STORAGE_PARENT + "/" + PUBLISHING_TEMP_FOLDER_NAME;
}
