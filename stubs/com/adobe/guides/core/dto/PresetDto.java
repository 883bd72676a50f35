/* Stand-in for AEM Guides core (com.adobe.guides.core): the output preset as the service receives it. */
package com.adobe.guides.core.dto;

public class PresetDto {
    private String cpName;
    private String pdfGenerator;
    private boolean passDITAMapMetadata;
    private boolean generateSplitPDF;
    private boolean generateBreadcrumbs;
    private String splitPDFDirectory;
    private String searchScope;
    private String templatePath;
    private String siteName;
    private boolean useNamedOutputMetadata;
    private String lastPublished;
    private boolean cleanTempFiles;
    private boolean deleteorphanpages;
    private String ditaOtCmdArgs;
    private String ditaValPath;
    private String ditaValType;
    private String[] ditaValPathList;
    private String fileName;
    private boolean useBaseline;
    private boolean performPostPublish;
    private String postPublishWorkflow;
    private String outputExt;
    private String targetPath;
    private String outputTitle;
    private String outputType;
    private String baselineName;
    private String id;
    private boolean enableVersioning;
    private String outputName;
    private String customTransName;
    private boolean generateTOC;

    public PresetDto setCpName(String cpName) {
        this.cpName = cpName;
        return this;
    }

    public PresetDto setPdfGenerator(String pdfGenerator) {
        this.pdfGenerator = pdfGenerator;
        return this;
    }

    public PresetDto setPassDITAMapMetadata(boolean passDITAMapMetadata) {
        this.passDITAMapMetadata = passDITAMapMetadata;
        return this;
    }

    public PresetDto setGenerateSplitPDF(boolean generateSplitPDF) {
        this.generateSplitPDF = generateSplitPDF;
        return this;
    }

    public PresetDto setGenerateBreadcrumbs(boolean generateBreadcrumbs) {
        this.generateBreadcrumbs = generateBreadcrumbs;
        return this;
    }

    public PresetDto setSplitPDFDirectory(String splitPDFDirectory) {
        this.splitPDFDirectory = splitPDFDirectory;
        return this;
    }

    public PresetDto setSearchScope(String searchScope) {
        this.searchScope = searchScope;
        return this;
    }

    public PresetDto setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
        return this;
    }

    public PresetDto setSiteName(String siteName) {
        this.siteName = siteName;
        return this;
    }

    public PresetDto setUseNamedOutputMetadata(boolean useNamedOutputMetadata) {
        this.useNamedOutputMetadata = useNamedOutputMetadata;
        return this;
    }

    public PresetDto setLastPublished(String lastPublished) {
        this.lastPublished = lastPublished;
        return this;
    }

    public PresetDto setCleanTempFiles(boolean cleanTempFiles) {
        this.cleanTempFiles = cleanTempFiles;
        return this;
    }

    public PresetDto setDeleteorphanpages(boolean deleteorphanpages) {
        this.deleteorphanpages = deleteorphanpages;
        return this;
    }

    public PresetDto setDitaOtCmdArgs(String ditaOtCmdArgs) {
        this.ditaOtCmdArgs = ditaOtCmdArgs;
        return this;
    }

    public PresetDto setDitaValPath(String ditaValPath) {
        this.ditaValPath = ditaValPath;
        return this;
    }

    public PresetDto setDitaValType(String ditaValType) {
        this.ditaValType = ditaValType;
        return this;
    }

    public PresetDto setDitaValPathList(String[] ditaValPathList) {
        this.ditaValPathList = ditaValPathList;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public PresetDto setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public PresetDto setUseBaseline(boolean useBaseline) {
        this.useBaseline = useBaseline;
        return this;
    }

    public boolean getPerformPostPublish() {
        return performPostPublish;
    }

    public PresetDto setPerformPostPublish(boolean performPostPublish) {
        this.performPostPublish = performPostPublish;
        return this;
    }

    public String getPostPublishWorkflow() {
        return postPublishWorkflow;
    }

    public PresetDto setPostPublishWorkflow(String postPublishWorkflow) {
        this.postPublishWorkflow = postPublishWorkflow;
        return this;
    }

    public PresetDto setOutputExt(String outputExt) {
        this.outputExt = outputExt;
        return this;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public PresetDto setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    public String getOutputTitle() {
        return outputTitle;
    }

    public PresetDto setOutputTitle(String outputTitle) {
        this.outputTitle = outputTitle;
        return this;
    }

    public String getOutputType() {
        return outputType;
    }

    public PresetDto setOutputType(String outputType) {
        this.outputType = outputType;
        return this;
    }

    public PresetDto setBaselineName(String baselineName) {
        this.baselineName = baselineName;
        return this;
    }

    public PresetDto setId(String id) {
        this.id = id;
        return this;
    }

    public PresetDto setEnableVersioning(boolean enableVersioning) {
        this.enableVersioning = enableVersioning;
        return this;
    }

    public String getOutputName() {
        return outputName;
    }

    public PresetDto setOutputName(String outputName) {
        this.outputName = outputName;
        return this;
    }

    public PresetDto setCustomTransName(String customTransName) {
        this.customTransName = customTransName;
        return this;
    }

    public PresetDto setGenerateTOC(boolean generateTOC) {
        this.generateTOC = generateTOC;
        return this;
    }
}
