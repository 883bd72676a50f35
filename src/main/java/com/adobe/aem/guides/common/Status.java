/*
 * Enumerates publishing states, each tied to a lowercase hyphenated label. toString returns that
 * label and fromValue maps it back to its constant. fromValue returns null for a blank string or
 * for any label that matches no constant.
 */
package com.adobe.aem.guides.common;

import org.apache.commons.lang.StringUtils;

public enum Status {
    STARTED("started"),
    EXECUTING("executing"),
    DOWNLOAD_COMPLETED("download-completed"),
    DITA_OT_FINISHED("dita-ot-finished"),
    COMPLETED("completed"),
    FAILED("failed"),
    CANCELLED("cancelled"),
    SUCCESS("success"),
    FINISHED("finished"),
    TRIGGER_FAILED("trigger-failed"),
    TRIGGER_SUCCESSFUL("trigger-successful"),
    DITA_OT_FAILED("dita-ot-failed"),
    UPLOAD_FAILED("upload-failed"),
    POST_PUBLISHING("post-publishing");

    private final String label;

    Status(String label) {
        this.label = label;
    }

    public static Status fromValue(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        Status status = null;
        for (Status type : Status.values()) {
            // Matching is exact and case-sensitive, so "Completed" finds nothing and fromValue
            // returns null.
            if (type.label.equals(value)) {
                status = type;
                break;
            }
        }
        return status;
    }

    @Override
    public String toString() {
        return label;
    }
}
