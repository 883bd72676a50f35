/*
 * Fills the shared PublishJobModel with everything a DITA-OT run needs, then hands off to the
 * trigger-publishing step. execute opens a service resolver and its JCR session, initialises
 * rendition mapping, loads the output preset with its file name and target path resolved, and
 * records the job on the publish dashboard. It then configures a fresh DitaOtExecutor in a fixed
 * order: map path, session, baseline, context, metadata, and then references. From that executor
 * it reads the references, the profile path, the context and the dependency map. The packaging
 * service turns these into download links, and the upload service supplies upload links for the
 * output and the log. Any failure is rethrown as a GuidesException carrying the execution id.
 */
package com.adobe.aem.guides.job;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dto.FileDto;
import com.adobe.aem.guides.mapper.PresetMapper;
import com.adobe.aem.guides.model.PublishJobModel;
import com.adobe.aem.guides.services.ContentPackagingService;
import com.adobe.aem.guides.services.DirectBinaryUploadService;
import com.adobe.aem.guides.services.PublishStatusService;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.RenditionMapping;
import com.adobe.fmdita.exception.GuidesException;
import com.adobe.fmdita.ot.DitaOtExecutor;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputPresets;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PresetProperties;
import com.adobe.fmdita.patternresolver.ResolverRegistry;
import com.adobe.fmdita.profiles.DitaOtContext;
import com.adobe.fmdita.publishworkflow.PubWfUtils;
import com.adobe.fmdita.publishworkflow.WorkflowUtils;
import com.adobe.guides.core.dto.DitaContextDto;
import com.adobe.guides.core.dto.DitaMetadataDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publish job step that collects the references, DITA-OT profile files, arguments
 * and upload links needed to generate the output of a DITA map.
 */
@Component(service = GatherDependenciesStep.class)
public class GatherDependenciesStep implements PublishJobStep {

    /**
     * Also passed to WorkflowUtils.getPropList in getDitaOtArgs, so property collection logs here.
     */
    private static final Logger log = LoggerFactory.getLogger(GatherDependenciesStep.class);

    /**
     * Returned by next(), so the chain continues with this step once dependencies are gathered.
     */
    @Reference
    TriggerPublishingStep triggerPublishingStep;

    @Reference
    private PublishStatusService statusService;

    /**
     * Produces the download links for the referenced files, the ditaval files and the DITA-OT
     * profile and schema.
     */
    @Reference
    ContentPackagingService packagingService;

    /**
     * Produces both upload links: one for the generated output and one for the log.
     */
    @Reference
    DirectBinaryUploadService uploadService;

    /**
     * Supplies a resolver for each execute call; the resolver is not kept between jobs.
     */
    @Reference
    private ClosableResourceFactory closableResourceFactory;

    /**
     * Registers the pattern resolver, builds the pattern context and computes the final file name
     * when the preset is fixed up.
     */
    @Reference
    private PubWfUtils pubWfUtils;

    /**
     * Passed to the interface's updatePublishDashboardJob to update the tracked job.
     */
    @Reference
    private OutputJobManager outputJobManager;

    @Override
    public boolean execute(PublishJobModel publishJobModel) {
        // Read before the try so the catch block can put the id in the exception message.
        String executionId = publishJobModel.getExecutionId();

        // The resolver is closed when this block exits, including on an exception, so every link
        // and DTO is built while the session is still open.
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            ResourceResolver resolver = closableResolver.getResolver();
            Session session = resolver.adaptTo(Session.class);

            initialiseRenditionMapping(session);
            final String mapPath = publishJobModel.getMapPath();
            final String outputName = publishJobModel.getOutputName();
            String outputHistoryPath = publishJobModel.getOutputHistoryPath();

            // The preset already has its file name and target path pattern-resolved and
            // normalised, and later feeds the baseline, metadata, ditaval paths, arguments and
            // upload target.
            Preset outputPreset = getOutputPreset(session, mapPath, outputName);
            // Session.getNode throws if the map path has no node; the catch block then wraps that
            // exception like any other failure.
            updatePublishDashboardJob(publishJobModel, session.getNode(mapPath), outputPreset, outputJobManager);
            // Created through an overridable method so tests can substitute the executor.
            DitaOtExecutor ditaOtExecutor = getDitaOtExecutorInstance();
            ditaOtExecutor.setDitaMapRepoPath(mapPath);
            ditaOtExecutor.setSession(session);
            ditaOtExecutor.setBaselineName(outputPreset.baselineName);
            ditaOtExecutor.setUseBaseline(outputPreset.useBaseline);
            ditaOtExecutor.initDitaOtContext(null);
            ditaOtExecutor.setMetadataList(outputPreset.metadataList);
            // The reference set is computed for the preset's output type and is then passed to the
            // packaging service as the files to link.
            Set<String> images = ditaOtExecutor.calculateAllReferences(outputPreset.outputType);
            // Only the last path segment of this directory is stored on the model, as the DITA-OT
            // profile name.
            String ditaOtLocalPath = ditaOtExecutor.getDitaOtLocalExtractPath();

            List<FileDto> files = packagingService.getDirectDownloadLinkDetails(ditaOtExecutor, images, executionId, resolver);

            List<FileDto> ditavalFiles = packagingService.getDitavalFileLinks(resolver, outputPreset.ditaValPathList);
            List<FileDto> ditaOtFiles = packagingService.getDitaOtAndSchemaDownloadLink(ditaOtLocalPath, executionId, session);
            DitaOtContext ditaOtContext = ditaOtExecutor.getDitaOtContext();
            // Each concat appends a segment: on a Unix host the base becomes
            // "/libs/fmdita/output/dita-ot-config/unix", and the next line asks for
            // ".../unix/antcmd".
            String configPath = FilenameUtils.concat("/libs/fmdita/output/dita-ot-config", "unix");
            String osCmdArgs = ditaOtExecutor
                    .getOsCmdArgs(FilenameUtils.concat(configPath, "antcmd"));
            String ditaOtArgs = getDitaOtArgs(outputPreset, mapPath, ditaOtExecutor, session);
            DitaContextDto ditaContextDto = new DitaContextDto()
                    .setEnvVars(ditaOtContext.envVars)
                    .setAntScript(ditaOtContext.antScript)
                    .setBuildXML(ditaOtContext.buildXML)
                    .setLibs(ditaOtContext.getLibs());
            // The list stays empty when the preset has no metadata, so the model receives an empty
            // list rather than null.
            List<DitaMetadataDto> metadataMapList = new ArrayList<>();
            if (outputPreset.metadataList != null && outputPreset.metadataList.length != 0) {
                // One DitaMetadataDto is made for each dependency-map key. It is named by the key
                // and carries the metadata the executor reads for that key's mapped value.
                for (String key : ditaOtExecutor.getDepMap().keySet()) {
                    metadataMapList.add(new DitaMetadataDto().setMetadataProperties(
                            ditaOtExecutor.getMetadataList(ditaOtExecutor.getDepMap().get(key), session))
                                    .setFileName(key));

                }
            }
            // The model is the only hand-off to later steps. The output upload always uses the PDF
            // MIME type and the preset's versioning flag, while the log is uploaded under the
            // output-history path with versioning off.
            publishJobModel
                    .setCommonAncestor(ditaOtExecutor.getRepoBasePath())
                    .setDitaOtContextDto(ditaContextDto)
                    .setFiles(files)
                    .setDitavalFiles(ditavalFiles)
                    .setDitaOtProfileFiles(ditaOtFiles)
                    .setOsCmdArgs(osCmdArgs)
                    .setDitaOtArgs(ditaOtArgs)
                    .setPresetDto(PresetMapper.getPresetDtoFromPreset(outputPreset))
                    .setExecutionId(executionId)
                    .setUseLocalDisk(Constants.USE_LOCAL_DISK)
                    .setDitaMetadata(metadataMapList)
                    .setDitaOtProfileName(FilenameUtils.getName(ditaOtLocalPath))
                    .setDirectUploadDetailsDto(
                            uploadService.generateDirectUploadLink(session,
                                    outputPreset.targetPath,
                                    outputPreset.fileName,
                                    Constants.MIME_TYPE_PDF,
                                    outputPreset.enableVersioning)
                    )
                    .setLogsUploadDto(uploadService.generateDirectUploadLink(
                            session,
                            outputHistoryPath,
                            Constants.LOGS_NODE_NAME,
                            Constants.MIME_TYPE_TEXT,
                            false
                    ));
            // Success is only ever signalled by true, because every failure throws instead of
            // returning false.
            return true;
        } catch (Exception e) {
            throw new GuidesException(
                    "Error in gathering dependencies for execution id " + executionId, e);
        }
    }

    /**
     * Joins the context's pdfArgs, a space, the preset's command arguments, an optional transtype
     * flag and the property arguments. For example, pdfArgs "A", cmd args "B", custom name "x" and
     * prop args " -Dk=v" give "A B -Dtranstype=x -Dk=v". The prop args follow with no separator
     * added, and a blank custom name drops the flag.
     */
    @NotNull
    String getDitaOtArgs(Preset outputPreset, String mapPath,
            DitaOtExecutor ditaOtExecutor, Session session) {
        HashMap<String, Object> propList = WorkflowUtils
                .getPropList(null, log, mapPath, outputPreset.metadataList, session);
        String propArgs = ditaOtExecutor.getPropArgs(propList);
        String customTransTypeArg = StringUtils.isBlank(outputPreset.customTransName) ? ""
                : " -Dtranstype=".concat(outputPreset.customTransName);
        return String.format("%s %s%s%s", ditaOtExecutor.getDitaOtContext().pdfArgs,
                outputPreset.ditaOtCmdArgs, customTransTypeArg, propArgs);
    }

    /**
     * Package-visible so tests can replace the static initialisation call.
     */
    @VisibleForTesting
    void initialiseRenditionMapping(Session session){
        log.info("Initialising rendition mapping for cloud publishing");
        RenditionMapping.initializeMap(session);
    }

    /**
     * A new executor per execution keeps one job's references and context out of another's.
     */
    @VisibleForTesting
    DitaOtExecutor getDitaOtExecutorInstance(){
        return new DitaOtExecutor();
    }

    /**
     * Loads the preset stored for this map and output name. Its target path is normalised before
     * the patterns are resolved, so "/content/dam/out/../pdfs" becomes "/content/dam/pdfs".
     */
    @VisibleForTesting
    Preset getOutputPreset(Session session, String mapPath, String outputName) throws RepositoryException {
        Node presetNode = Preset.getPresetNode(mapPath, session, outputName);
        Preset preset = Preset.getFromNode(presetNode);
        preset.targetPath = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(preset.targetPath));
        return fixFileNameAndPathInOutputPreset(session, mapPath, preset);
    }

    /**
     * Changes the given preset in place and returns that same instance.
     */
    @NotNull
    private Preset fixFileNameAndPathInOutputPreset(Session session, String mapPath,
            Preset preset) {
        OutputPresets outputPresets = new OutputPresets();
        Map<OutputType, PresetProperties> presetsMap = outputPresets.getPresetsMap();
        // Registration comes before ResolverRegistry.defaultInstance().resolve is used below.
        pubWfUtils.registerPatternResolver();
        // Holds the values that patterns in the file name and target path are replaced with,
        // derived from the map path, the preset and the session.
        Map<String, String> context = pubWfUtils.prepareContextInfo(mapPath, preset, session);
        // resolve patterns in the configured file name before computing the final name
        if (!StringUtils.isEmpty(preset.fileName)) {
            // An empty file name skips resolution and goes to getFinalFileName unchanged.
            String fileName = ResolverRegistry.defaultInstance().resolve(preset.fileName, context, session);
            preset.fileName = FilenameUtils.separatorsToUnix(FilenameUtils.normalize(fileName));
        }
        // Always overwrites fileName, using the per-output-type properties from OutputPresets.
        preset.fileName = pubWfUtils.getFinalFileName(mapPath, preset, presetsMap);
        // Normalised again after resolution, since substituted values can bring in "..", "." or
        // backslashes.
        preset.targetPath = FilenameUtils
                .separatorsToUnix(FilenameUtils.normalize(ResolverRegistry.defaultInstance()
                        .resolve(preset.targetPath, context, session)));
        return preset;
    }

    /**
     * The DITA-OT path goes on to the same trigger step as the Node.js path.
     */
    @Override
    public PublishJobStep next() {
        return triggerPublishingStep;
    }
}
