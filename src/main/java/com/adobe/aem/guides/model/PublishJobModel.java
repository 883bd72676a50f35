/*
 * Holds the parameters of one publish job in a mutable bean: map and output paths, timing, the
 * DITA-OT context, input file lists, the preset, upload details, metadata and command arguments.
 * Every setter assigns its field and returns this, so a job can be built in one fluent chain. No
 * method checks or derives anything and none depends on another, so fields may be set in any
 * order, and any that are never set stay null, zero or false. Lists and DTOs are stored by
 * reference, not copied.
 */
package com.adobe.aem.guides.model;

import com.adobe.aem.guides.dto.DirectUploadDetailsDto;
import com.adobe.aem.guides.dto.FileDto;
import com.adobe.fmdita.output.dto.MultipleFilesPayloadDTO;
import com.adobe.guides.core.dto.DitaContextDto;
import com.adobe.guides.core.dto.DitaMetadataDto;
import com.adobe.guides.core.dto.NodeJsDto;
import com.adobe.guides.core.dto.PresetDto;

import java.util.List;

/**
 * Nothing is validated here, so whatever consumes a job must handle unset fields.
 */
public class PublishJobModel{

    private String outputHistoryPath;
    private String mapPath;
    private String outputName;
    private String outputId;
    /**
     * A long that reads 0 until setStartTime is called, so 0 cannot be told apart from "never
     * set".
     */
    private long startTime;
    private String initiator;
    private String commonAncestor;
    private DitaContextDto ditaOtContextDto;
    /**
     * Kept as the very list passed in, so later changes the caller makes to that list show through
     * getFiles().
     */
    private List<FileDto> files;
    /**
     * Same reference rule as files; null and empty lists are both accepted.
     */
    private List<FileDto> ditavalFiles;
    private List<FileDto> ditaOtProfileFiles;
    private PresetDto presetDto;
    private String executionId;
    /**
     * Defaults to false until setUseLocalDisk(true) is called.
     */
    private boolean useLocalDisk;
    private String ditaOtProfileName;
    /**
     * Shares its type with logsUploadDto, but the two are separate fields with their own
     * accessors, so setting one never fills the other.
     */
    private DirectUploadDetailsDto directUploadDetailsDto;
    private DirectUploadDetailsDto logsUploadDto;
    private List<DitaMetadataDto> ditaMetadata;
    private String activationId;
    private String osCmdArgs;
    private String ditaOtArgs;
    private String latestMarkerInHub;
    /**
     * Defaults to false; written only by setNativePublishing and read by isNativePublishing().
     */
    private boolean isNativePublishing;
    private String templatePath;
    private MultipleFilesPayloadDTO multipleFilesPayloadDTO;
    private NodeJsDto nodeJsDto;

    public String getOutputHistoryPath() {
        return outputHistoryPath;
    }

    /**
     * Returning this lets calls chain, e.g. new PublishJobModel().setMapPath(a).setOutputName(b),
     * and each setter overwrites any earlier value.
     */
    public PublishJobModel setOutputHistoryPath(String outputHistoryPath) {
        this.outputHistoryPath = outputHistoryPath;
        return this;
    }

    public String getMapPath() {
        return mapPath;
    }

    public PublishJobModel setMapPath(String mapPath) {
        this.mapPath = mapPath;
        return this;
    }

    public String getOutputName() {
        return outputName;
    }

    public PublishJobModel setOutputName(String outputName) {
        this.outputName = outputName;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    public PublishJobModel setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public String getInitiator() {
        return initiator;
    }

    public PublishJobModel setInitiator(String initiator) {
        this.initiator = initiator;
        return this;
    }

    public String getCommonAncestor() {
        return commonAncestor;
    }

    public PublishJobModel setCommonAncestor(String commonAncestor) {
        this.commonAncestor = commonAncestor;
        return this;
    }

    public DitaContextDto getDitaOtContextDto() {
        return ditaOtContextDto;
    }

    public PublishJobModel setDitaOtContextDto(DitaContextDto ditaOtContextDto) {
        this.ditaOtContextDto = ditaOtContextDto;
        return this;
    }

    public List<FileDto> getFiles() {
        return files;
    }

    /**
     * Stores the reference without copying, so this model and the caller share one list; null is
     * accepted.
     */
    public PublishJobModel setFiles(List<FileDto> files) {
        this.files = files;
        return this;
    }

    public List<FileDto> getDitavalFiles() {
        return ditavalFiles;
    }

    public PublishJobModel setDitavalFiles(List<FileDto> ditavalFiles) {
        this.ditavalFiles = ditavalFiles;
        return this;
    }

    public List<FileDto> getDitaOtProfileFiles() {
        return ditaOtProfileFiles;
    }

    public PublishJobModel setDitaOtProfileFiles(List<FileDto> ditaOtProfileFiles) {
        this.ditaOtProfileFiles = ditaOtProfileFiles;
        return this;
    }

    public PresetDto getPresetDto() {
        return presetDto;
    }

    /**
     * Accepts any PresetDto, including the empty one PresetMapper returns for a null preset.
     */
    public PublishJobModel setPresetDto(PresetDto presetDto) {
        this.presetDto = presetDto;
        return this;
    }

    public String getExecutionId() {
        return executionId;
    }

    public PublishJobModel setExecutionId(String executionId) {
        this.executionId = executionId;
        return this;
    }

    public boolean isUseLocalDisk() {
        return useLocalDisk;
    }

    public PublishJobModel setUseLocalDisk(boolean useLocalDisk) {
        this.useLocalDisk = useLocalDisk;
        return this;
    }

    public String getDitaOtProfileName() {
        return ditaOtProfileName;
    }

    public PublishJobModel setDitaOtProfileName(String ditaOtProfileName) {
        this.ditaOtProfileName = ditaOtProfileName;
        return this;
    }

    public DirectUploadDetailsDto getDirectUploadDetailsDto() {
        return directUploadDetailsDto;
    }

    public PublishJobModel setDirectUploadDetailsDto(DirectUploadDetailsDto directUploadDetailsDto) {
        this.directUploadDetailsDto = directUploadDetailsDto;
        return this;
    }

    public DirectUploadDetailsDto getLogsUploadDto() {
        return logsUploadDto;
    }

    public PublishJobModel setLogsUploadDto(DirectUploadDetailsDto logsUploadDto) {
        this.logsUploadDto = logsUploadDto;
        return this;
    }

    public String getActivationId() {
        return activationId;
    }

    public PublishJobModel setActivationId(String activationId) {
        this.activationId = activationId;
        return this;
    }

    public List<DitaMetadataDto> getDitaMetadata() {
        return ditaMetadata;
    }

    /**
     * The metadata list is shared with the caller in the same way as the file lists.
     */
    public PublishJobModel setDitaMetadata(List<DitaMetadataDto> ditaMetadata) {
        this.ditaMetadata = ditaMetadata;
        return this;
    }

    public String getOsCmdArgs() {
        return osCmdArgs;
    }

    public PublishJobModel setOsCmdArgs(String osCmdArgs) {
        this.osCmdArgs = osCmdArgs;
        return this;
    }

    public String getDitaOtArgs() {
        return ditaOtArgs;
    }

    public PublishJobModel setDitaOtArgs(String ditaOtArgs) {
        this.ditaOtArgs = ditaOtArgs;
        return this;
    }

    public String getLatestMarkerInHub() {
        return latestMarkerInHub;
    }

    public PublishJobModel setLatestMarkerInHub(String latestMarkerInHub) {
        this.latestMarkerInHub = latestMarkerInHub;
        return this;
    }

    public boolean isNativePublishing() {
        return isNativePublishing;
    }

    /**
     * The parameter name differs from the field, so the assignment needs no this qualifier.
     */
    public PublishJobModel setNativePublishing(boolean nativePublishing) {
        isNativePublishing = nativePublishing;
        return this;
    }

    public MultipleFilesPayloadDTO getMultipleFilesPayloadDTO() {
        return multipleFilesPayloadDTO;
    }

    /**
     * Stored by reference like the other DTO fields; no copy is taken.
     */
    public PublishJobModel setMultipleFilesPayloadDTO(MultipleFilesPayloadDTO multipleFilesPayloadDTO) {
        this.multipleFilesPayloadDTO = multipleFilesPayloadDTO;
        return this;
    }

    public String getOutputId() {
        return outputId;
    }

    public PublishJobModel setOutputId(String outputId) {
        this.outputId = outputId;
        return this;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public PublishJobModel setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
        return this;
    }

    public NodeJsDto getNodeJsDto() {
        return nodeJsDto;
    }

    public PublishJobModel setNodeJsDto(NodeJsDto nodeJsDto) {
        // Like every setter here, returns this so the NodeJsDto can be set anywhere in a chain.
        this.nodeJsDto = nodeJsDto;
        return this;
    }

}
