/*
 * Converts a Preset output configuration into a PresetDto through one static method, copying each
 * setting field by field with a chained series of DTO setters. The class holds no state and cannot
 * be instantiated, so every call builds a fresh PresetDto from its argument alone.
 */
package com.adobe.aem.guides.mapper;

import com.adobe.fmdita.output.Preset;
import com.adobe.guides.core.dto.PresetDto;

public class PresetMapper {

    /**
     * The private constructor keeps this a static-only utility.
     */
    private PresetMapper(){}

    /**
     * A null preset yields an empty PresetDto rather than null, so callers always get an object
     * back.
     */
    public static PresetDto getPresetDtoFromPreset(Preset preset) {
        PresetDto presetDto = new PresetDto();
        if(preset != null) {
            // The chain's return value is discarded and presetDto itself is returned. The id comes
            // from getPresetID() rather than a field, and outputType goes through toString(), so a
            // preset whose outputType is null throws NullPointerException here.
            presetDto.setCpName(preset.cpName)
                .setPdfGenerator(preset.pdfGenerator)
                .setPassDITAMapMetadata(preset.passDITAMapMetadata)
                .setGenerateSplitPDF(preset.generateSplitPDF)
                .setGenerateBreadcrumbs(preset.generateBreadcrumbs)
                .setSplitPDFDirectory(preset.splitPDFDirectory)
                .setSearchScope(preset.searchScope)
                .setTemplatePath(preset.templatePath)
                .setSiteName(preset.siteName)
                .setUseNamedOutputMetadata(preset.useNamedOutputMetadata)
                .setLastPublished(preset.lastPublished)
                .setCleanTempFiles(preset.cleanTempFiles)
                .setDeleteorphanpages(preset.deleteorphanpages)
                .setDitaOtCmdArgs(preset.ditaOtCmdArgs)
                .setDitaValPath(preset.ditaValPath)
                .setDitaValType(preset.ditaValType)
                .setDitaValPathList(preset.ditaValPathList)
                .setFileName(preset.fileName)
                .setUseBaseline(preset.useBaseline)
                .setPerformPostPublish(preset.performPostPublish)
                .setPostPublishWorkflow(preset.postPublishWorkflow)
                .setOutputExt(preset.outputExt)
                .setTargetPath(preset.targetPath)
                .setOutputTitle(preset.outputTitle)
                .setOutputType(preset.outputType.toString())
                .setBaselineName(preset.baselineName)
                .setId(preset.getPresetID())
                .setEnableVersioning(preset.enableVersioning)
                .setOutputName(preset.outputName)
                .setCustomTransName(preset.customTransName)
                .setGenerateTOC(preset.generateTOC);
        }
        // Reached on both paths, populated or empty.
        return presetDto;
    }
}
