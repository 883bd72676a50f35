/*
 * Describes one file by name, type and direct download link. Name and type are fixed by the
 * constructor, while the link can be replaced later through a setter that returns this for
 * chaining.
 */
package com.adobe.aem.guides.dto;

import com.adobe.aem.guides.common.FileType;

public class FileDto {
    private final String name;
    private String directDownloadLink;
    private final FileType type;

    public FileDto(String name, String directDownloadLink, FileType type) {
        this.name = name;
        this.directDownloadLink = directDownloadLink;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDirectDownloadLink() {
        return directDownloadLink;
    }

    public FileType getType() {
        return type;
    }

    public FileDto setDirectDownloadLink(String directDownloadLink) {
        this.directDownloadLink = directDownloadLink;
        return this;
    }


}
