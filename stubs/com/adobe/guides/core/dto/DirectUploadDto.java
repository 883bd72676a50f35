/* Stand-in for AEM Guides core (com.adobe.guides.core): where the service uploads a generated file. */
package com.adobe.guides.core.dto;

import java.util.List;

public class DirectUploadDto {
    private List<String> urls;
    private long minPartSize;
    private long maxPartSize;

    public DirectUploadDto setUrls(List<String> urls) {
        this.urls = urls;
        return this;
    }

    public DirectUploadDto setMinPartSize(long minPartSize) {
        this.minPartSize = minPartSize;
        return this;
    }

    public DirectUploadDto setMaxPartSize(long maxPartSize) {
        this.maxPartSize = maxPartSize;
        return this;
    }
}
