/*
 * Carries a publish request: the files to publish, ditaval and DITA-OT file lists, a native
 * publishing flag with its Node.js details, metadata, execution id, event ingress details and
 * authentication. Setters return this, so a request can be built in one chain.
 */
package com.adobe.aem.guides.dto;

import com.adobe.guides.core.dto.EventIngressDto;
import com.adobe.guides.core.dto.NodeJsDto;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * With NON_NULL, Jackson leaves out fields that are null, but empty lists are still written. The
 * primitive native publishing flag is always written because it cannot be null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PublishDto {
    private List<FileDto> files;
    private List<FileDto> ditavalFiles;
    private List<FileDto> ditaOtFiles;
    /**
     * Defaults to false until setNativePublishing is called.
     */
    private boolean isNativePublishing;
    private NodeJsDto nodeJsDto;
    private MetadataDto metadata;

    private String executionId;

    private EventIngressDto eventIngressDto;

    private AuthenticationDto auth;

    public List<FileDto> getFiles() {
        return files;
    }

    public PublishDto setFiles(List<FileDto> files) {
        this.files = files;
        return this;
    }

    public List<FileDto> getDitavalFiles() {
        return ditavalFiles;
    }

    public PublishDto setDitavalFiles(List<FileDto> ditavalFiles) {
        this.ditavalFiles = ditavalFiles;
        return this;
    }

    public MetadataDto getMetadata() {
        return metadata;
    }

    public PublishDto setMetadata(MetadataDto metadata) {
        this.metadata = metadata;
        return this;
    }

    public String getExecutionId() {
        return executionId;
    }

    public PublishDto setExecutionId(String executionId) {
        this.executionId = executionId;
        return this;
    }

    public EventIngressDto getEventIngressDto() {
        return eventIngressDto;
    }

    public PublishDto setEventIngressDto(EventIngressDto eventIngressDto) {
        this.eventIngressDto = eventIngressDto;
        return this;
    }

    public List<FileDto> getDitaOtFiles() {
        return ditaOtFiles;
    }

    public PublishDto setDitaOtFiles(List<FileDto> ditaOtFiles) {
        this.ditaOtFiles = ditaOtFiles;
        return this;
    }

    /**
     * Because the getter is named isNativePublishing, Jackson exposes the flag under the property
     * name nativePublishing.
     */
    public boolean isNativePublishing() {
        return isNativePublishing;
    }

    public PublishDto setNativePublishing(boolean nativePublishing) {
        isNativePublishing = nativePublishing;
        return this;
    }

    public NodeJsDto getNodeJsDto() {
        return nodeJsDto;
    }

    public PublishDto setNodeJsDto(NodeJsDto nodeJsDto) {
        this.nodeJsDto = nodeJsDto;
        return this;
    }

    public PublishDto setAuth(AuthenticationDto auth) {
        this.auth = auth;
        return this;
    }
}
