/*
 * Enumerates four file kinds, each carrying a fixed lowercase label.
 */
package com.adobe.aem.guides.common;

public enum FileType {
    DITA("dita"),
    IMAGE("image"),
    DITAVAL("ditaval"),
    ZIP("zip");

    public final String label;

    private FileType(String label) {
        this.label = label;
    }

    /**
     * Printing or concatenating a constant yields its label, such as "ditaval", rather than its
     * name DITAVAL.
     */
    public String toString() {
        return this.label;
    }
}
