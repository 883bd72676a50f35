/*
 * Prepares a Node.js PDF generation job from the model alone, with no stored preset. execute
 * builds an in-memory PDF preset from the model's output name and template, creates a
 * NodeJsExecutor with the map's properties and has it extract the files and dependencies to disk.
 * It then records the job on the dashboard and zips the directory holding the extracted rhpj file
 * into a download link. That link, the Node.js DTO, the preset DTO and the output and log upload
 * links are stored on the model for the trigger-publishing step. Any failure is rethrown as a
 * GuidesException.
 */
package com.adobe.aem.guides.job;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dto.FileDto;
import com.adobe.aem.guides.mapper.PresetMapper;
import com.adobe.aem.guides.model.PublishJobModel;
import com.adobe.aem.guides.services.ContentZipService;
import com.adobe.aem.guides.services.DirectBinaryUploadService;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.exception.GuidesException;
import com.adobe.fmdita.ot.NodeJsExecutor;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.publishworkflow.WorkflowUtils;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.guides.core.dto.NodeJsDto;
import com.google.common.annotations.VisibleForTesting;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;

import javax.jcr.Session;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = NodeJsDependenciesStep.class)
public class NodeJsDependenciesStep implements PublishJobStep {

    /**
     * Also handed to WorkflowUtils.getPropList when the executor is built.
     */
    private static final Logger log = LoggerFactory.getLogger(NodeJsDependenciesStep.class);
    /**
     * Returned by next(), so the trigger step runs after this one.
     */
    @Reference
    private TriggerPublishingStep triggerPublishingStep;

    /**
     * Handed to every NodeJsExecutor this step creates.
     */
    @Reference
    private Schema2JsonUtil schema2Json;

    /**
     * Zips the extracted directory and returns its download link.
     */
    @Reference
    private ContentZipService zipService;

    /**
     * Produces the upload links for the PDF or ZIP output and for the log.
     */
    @Reference
    private DirectBinaryUploadService uploadService;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    @Reference
    private OutputJobManager outputJobManager;

    @Override
    public boolean execute(PublishJobModel publishJobModel) {
        // The resolver is closed when the block exits, so the zip link and upload links are built
        // while the session is open.
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {

            Session session = closableResolver.getResolver().adaptTo(Session.class);
            final String mapPath = publishJobModel.getMapPath();

            // Built from model values instead of a repository preset; fields not set here, such as
            // metadataList, keep their Preset defaults.
            Preset preset = new Preset();
            preset.outputType = OutputType.PDF;
            preset.outputName = publishJobModel.getOutputName();
            preset.outputTitle = publishJobModel.getOutputName();
            preset.templatePath = publishJobModel.getTemplatePath();
            preset.useNamedOutputMetadata = false;
            preset.pdfGenerator = "nodejs";
            // Fixed destination for the uploaded output, whatever the map is.
            preset.targetPath = "/content/dam/fmdita-outputs/pdfs";
            // The property list is computed from this preset's metadataList before extraction
            // starts.
            NodeJsExecutor nodeJsExecutor = getNodeJsExecutor(mapPath, session, preset);

            NodeJsDto nodeJsDto = nodeJsExecutor
                    .extractFilesAndDependenciesOnDisk(preset, publishJobModel.getMultipleFilesPayloadDTO());

            // The dashboard job records the locally built preset, after the executor has used it
            // for extraction.
            updatePublishDashboardJob(publishJobModel, session.getNode(mapPath), preset, outputJobManager);

            // The whole directory holding the rhpj file is zipped; for example,
            // ".../out/book.rhpj" gives ".../out".
            String parent = Paths.get(nodeJsDto.getRhpjPath()).getParent().toString();
            FileDto directDownloadLink = zipService
                    .createAndGetZipDirectDownloadLink(parent, publishJobModel.getExecutionId(), session, Constants.ASSETS_ZIP_NODE_NAME);

            // Read after extraction: a split PDF is uploaded as ZIP, otherwise as PDF.
            String mimeType = preset.generateSplitPDF ? Constants.MIME_TYPE_ZIP : Constants.MIME_TYPE_PDF;
            // The file list holds exactly one entry, the zip link. The output upload is versioned
            // and the log upload is not.
            publishJobModel
                    .setFiles(Collections.singletonList(directDownloadLink))
                    .setNodeJsDto(nodeJsDto)
                    .setPresetDto(PresetMapper.getPresetDtoFromPreset(preset))
                    .setUseLocalDisk(Constants.USE_LOCAL_DISK)
                    .setDirectUploadDetailsDto(
                            uploadService.generateDirectUploadLink(
                                    session,
                                    preset.targetPath,
                                    preset.fileName,
                                    mimeType,
                                    true
                            )
                    )
                    .setLogsUploadDto(
                            uploadService.generateDirectUploadLink(
                                    session,
                                    publishJobModel.getOutputHistoryPath(),
                                    Constants.LOGS_NODE_NAME,
                                    Constants.MIME_TYPE_TEXT,
                                    false
                            )
                    );
        } catch (Exception e) {
            // The original exception is kept as the cause.
            throw new GuidesException(
                    "Error in getting dependencies for nodejs publishing", e);
        }
        // Reached only when the try block completes, since failures throw.
        return true;
    }

    @Override
    public PublishJobStep next() {
        return this.triggerPublishingStep;
    }

    /**
     * Package-visible so tests can return a stub executor.
     */
    @VisibleForTesting
    NodeJsExecutor getNodeJsExecutor(String mapPath, Session session, Preset preset) {
        HashMap<String, Object> propList = WorkflowUtils
                .getPropList(null, log, mapPath, preset.metadataList, session);
        return new NodeJsExecutor(mapPath, null, propList, session, preset, schema2Json);
    }
}
