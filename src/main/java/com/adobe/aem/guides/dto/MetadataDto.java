/*
 * Mutable holder for the settings of one output run: map names, common ancestor, output preset,
 * history path, initiator, DITA context, command-line and DITA-OT arguments, upload targets,
 * profile name and metadata list. Every setter stores its value and returns the same instance, so
 * a caller can build the object in one chained expression. No setter checks its input, so null or
 * empty values are stored as given. The one overload that takes a Preset converts it through
 * PresetMapper and then uses the PresetDto setter, so only the mapped form is ever kept.
 */
package com.adobe.aem.guides.dto;

import com.adobe.aem.guides.mapper.PresetMapper;
import com.adobe.fmdita.output.Preset;
import com.adobe.guides.core.dto.DirectUploadDto;
import com.adobe.guides.core.dto.DitaContextDto;
import com.adobe.guides.core.dto.DitaMetadataDto;
import com.adobe.guides.core.dto.PresetDto;

import java.util.List;

public class MetadataDto {
    private String commonAncestor;
    private String mapAbsName;
    private String mapName;
    private PresetDto outputPreset;
    private String outputHistoryPath;
    private String initiator;
    private DitaContextDto ditaContextDto;
    private String osCmdArgs;
    private String ditaOtArgs;
    /**
     * A primitive boolean, so it stays false until setUsingZipAssets(true) is called.
     */
    private boolean usingZipAssets;
    /**
     * This and logsUploadDto share a type but are set by different setters, so passing a value to
     * the wrong one swaps where the run's output and its logs go.
     */
    private DirectUploadDto directUploadDto;
    private DirectUploadDto logsUploadDto;
    private String ditaOtProfileName;
    /**
     * The field holds the caller's list itself, so changes made to that list after the call are
     * seen here.
     */
    private List<DitaMetadataDto> ditaMetadata;

    public MetadataDto setCommonAncestor(String commonAncestor) {
        this.commonAncestor = commonAncestor;
        return this;
    }

    public MetadataDto setOutputHistoryPath(String outputHistoryPath) {
        this.outputHistoryPath = outputHistoryPath;
        return this;
    }

    public MetadataDto setMapAbsName(String mapAbsName) {
        this.mapAbsName = mapAbsName;
        return this;
    }

    /**
     * Converts the Preset with PresetMapper and passes the result to the PresetDto overload, so
     * both overloads end up setting the same field.
     */
    public MetadataDto setOutputPreset(Preset outputPreset) {
        return setOutputPreset(PresetMapper.getPresetDtoFromPreset(outputPreset));
    }

    public MetadataDto setOutputPreset(PresetDto outputPreset) {
        this.outputPreset = outputPreset;
        return this;
    }

    public MetadataDto setMapName(String mapName) {
        this.mapName = mapName;
        return this;
    }

    public MetadataDto setInitiator(String initiator) {
        this.initiator = initiator;
        return this;
    }

    public MetadataDto setDitaContextDto(DitaContextDto ditaContextDto) {
        this.ditaContextDto = ditaContextDto;
        return this;
    }

    public MetadataDto setOsCmdArgs(String osCmdArgs) {
        this.osCmdArgs = osCmdArgs;
        return this;
    }

    public MetadataDto setDitaOtArgs(String ditaOtArgs) {
        this.ditaOtArgs = ditaOtArgs;
        return this;
    }

    public MetadataDto setUsingZipAssets(boolean usingZipAssets) {
        this.usingZipAssets = usingZipAssets;
        return this;
    }

    public MetadataDto setDirectUploadDto(DirectUploadDto directUploadDto) {
        this.directUploadDto = directUploadDto;
        return this;
    }

    public MetadataDto setLogsUploadDto(DirectUploadDto logsUploadDto) {
        this.logsUploadDto = logsUploadDto;
        return this;
    }

    public MetadataDto setDitaOtProfileName(String ditaOtProfileName) {
        this.ditaOtProfileName = ditaOtProfileName;
        return this;
    }

    public MetadataDto setDitaMetadata(List<DitaMetadataDto> ditaMetadata) {
        this.ditaMetadata = ditaMetadata;
        return this;
    }
}
