/*
 * Gathers what is needed to produce a direct download link for one repository file: its path,
 * version path, type and execution id, plus the DITA-OT executor, resource resolver and resource
 * factory. Setters return this for chaining. The session and the common ancestor are not stored;
 * they are read from the executor on each call.
 */
package com.adobe.aem.guides.dto;

import com.adobe.fmdita.ot.DitaOtExecutor;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.aem.guides.common.FileType;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;

public class DirectDownloadLinkDto {
    private String filePath;
    private String versionPath;
    private FileType fileType;
    private String executionId;
    private DitaOtExecutor ditaOtExecutor;
    private ResourceResolver resolver;
    private ResourceFactory resourceFactory;

    public String getFilePath() {
        return filePath;
    }

    public DirectDownloadLinkDto setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    public String getVersionPath() {
        return versionPath;
    }

    public DirectDownloadLinkDto setVersionPath(String versionPath) {
        this.versionPath = versionPath;
        return this;
    }

    public FileType getFileType() {
        return fileType;
    }

    public DirectDownloadLinkDto setFileType(FileType fileType) {
        this.fileType = fileType;
        return this;
    }

    public String getExecutionId() {
        return executionId;
    }

    public DirectDownloadLinkDto setExecutionId(String executionId) {
        this.executionId = executionId;
        return this;
    }

    public DitaOtExecutor getDitaOtExecutor() {
        return ditaOtExecutor;
    }

    public DirectDownloadLinkDto setDitaOtExecutor(DitaOtExecutor ditaOtExecutor) {
        this.ditaOtExecutor = ditaOtExecutor;
        return this;
    }

    public ResourceResolver getResolver() {
        return resolver;
    }

    public DirectDownloadLinkDto setResolver(ResourceResolver resolver) {
        this.resolver = resolver;
        return this;
    }

    /**
     * Delegates to the executor, so setDitaOtExecutor must run first; with no executor set, this
     * throws a NullPointerException.
     */
    public Session getSession() {
        return ditaOtExecutor.getSession();
    }

    /**
     * The common ancestor is the executor's repository base path. It is fetched on each call, so
     * it follows whichever executor is set at that moment.
     */
    public String getCommonAncestor() {
        return ditaOtExecutor.getRepoBasePath();
    }

    public ResourceFactory getResourceFactory() {
        return resourceFactory;
    }

    public DirectDownloadLinkDto setResourceFactory(ResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
        return this;
    }
}
