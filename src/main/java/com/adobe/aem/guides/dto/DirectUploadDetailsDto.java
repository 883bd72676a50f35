/*
 * Holds the details of one direct binary upload: the upload token, the part URLs, the allowed part
 * size range, the target location, the file name, the MIME type and a versioning flag. Setters
 * return this for chaining. getDirectUploadDto passes the URL list and part sizes to the core
 * upload object.
 */
package com.adobe.aem.guides.dto;

import com.adobe.guides.core.dto.DirectUploadDto;

import java.io.Serializable;
import java.util.List;

/**
 * Implements Serializable, but the urls field is serialized only if the List instance placed in it
 * is itself serializable.
 */
public class DirectUploadDetailsDto implements Serializable {
    private String uploadToken;
    private List<String> urls;
    /**
     * The primitive sizes stay 0 until set, and getDirectUploadDto passes that 0 on unchanged.
     */
    private long minPartSize;
    private long maxPartSize;
    private String location;
    private String filename;
    private String mimeType;

    private boolean enableVersioning;

    public String getUploadToken() {
        return uploadToken;
    }

    public DirectUploadDetailsDto setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
        return this;
    }

    public List<String> getUrls() {
        return urls;
    }

    public DirectUploadDetailsDto setUrls(List<String> urls) {
        this.urls = urls;
        return this;
    }

    public long getMinPartSize() {
        return minPartSize;
    }

    public DirectUploadDetailsDto setMinPartSize(long minPartSize) {
        this.minPartSize = minPartSize;
        return this;
    }

    public long getMaxPartSize() {
        return maxPartSize;
    }

    public DirectUploadDetailsDto setMaxPartSize(long maxPartSize) {
        this.maxPartSize = maxPartSize;
        return this;
    }

    public String getLocation() {
        return location;
    }

    public DirectUploadDetailsDto setLocation(String location) {
        this.location = location;
        return this;
    }

    public String getFilename() {
        return filename;
    }

    public DirectUploadDetailsDto setFilename(String filename) {
        this.filename = filename;
        return this;
    }

    /**
     * Builds a new DirectUploadDto on every call from the current URLs and sizes. The token,
     * location, file name, MIME type and versioning flag are not carried over, so callers that
     * need them must read them from this object.
     */
    public DirectUploadDto getDirectUploadDto() {
        DirectUploadDto directUploadDto = new DirectUploadDto();
        directUploadDto.setUrls(getUrls())
                .setMaxPartSize(getMaxPartSize())
                .setMinPartSize(getMinPartSize());
        return directUploadDto;
    }

    public String getMimeType() {
        return mimeType;
    }

    public DirectUploadDetailsDto setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public boolean getEnableVersioning() {
        return enableVersioning;
    }

    public DirectUploadDetailsDto setEnableVersioning(boolean enableVersioning) {
        this.enableVersioning = enableVersioning;
        return this;
    }
}
