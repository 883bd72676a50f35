/* Stand-in for AEM Guides core (com.adobe.guides.core): the metadata of one published file. */
package com.adobe.guides.core.dto;

import java.util.Map;

public class DitaMetadataDto {
    private String fileName;
    private Map<String, String> metadataProperties;

    public DitaMetadataDto setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public DitaMetadataDto setMetadataProperties(Map<String, String> metadataProperties) {
        this.metadataProperties = metadataProperties;
        return this;
    }
}
