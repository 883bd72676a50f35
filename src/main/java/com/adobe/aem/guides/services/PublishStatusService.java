/*
 * Reads and writes the publish output history kept as properties on a JCR node, and reacts to
 * cancellation and to failures of output generation. getOutputHistory copies the node's properties
 * into an OutputHistoryDao, the other methods change that DAO, and saveOutputHistory writes its
 * non-null fields back, so read, modify, save is the common path. Each repository access opens its
 * own service-user resolver and closes it at the end, so no session is shared between calls.
 * Failure handling also rebuilds the log asset below the history node from a local file.
 * isCancelled ties the stored status to the job that the OutputJobManager reports as current.
 */
package com.adobe.aem.guides.services;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dao.OutputHistoryDao;
import com.adobe.aem.guides.dto.ServiceUpdatesDto;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.aem.guides.common.Status;
import com.google.common.annotations.VisibleForTesting;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.sling.api.resource.LoginException;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This service is used to fetch/save output history for maps and cancel output tasks.
 */

@Component(
        service = PublishStatusService.class,
        property = {
                "service.description=Publishing Status Service",
                "service.vendor=Adobe"
        }
)
public class PublishStatusService {
    private static final Logger log = LoggerFactory.getLogger(PublishStatusService.class);

    // Names of node properties that have no shared constant; getOutputHistory and
    // saveOutputHistory must use the same names, or a saved value is never read back.
    private static final String CLOUD_STATUS = "cloudStatus";
    private static final String ACTIVATION_ID = "activationId";
    private static final String QUEUE_TIME = "queueTime";
    private static final String EXECUTION_TIME = "executionTime";

    // Injected by OSGi; every repository method gets a service-user resolver from it.
    @Reference
    private ClosableResourceFactory closableResourceFactory;
    // Supplies the job currently running, which isCancelled inspects and marks.
    @Reference
    private OutputJobManager outputJobManager;

    /**
     * Fetches Output history node and populates OutputHistoryDao
     *
     * @param outputHistoryPath path of the output history node
     * @return OutputHistoryDao, or null on error
     */
    public OutputHistoryDao getOutputHistory(String outputHistoryPath) {

        // The resolver is closed when the block ends, so the returned DAO holds copies of the
        // values and no live node.
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = closableResolver.getResolver().adaptTo(Session.class);
            // Throws a RepositoryException, caught below, when no node exists at the path, so a
            // missing node yields null rather than an empty DAO.
            Node outputHistoryNode = session.getNode(outputHistoryPath);
            OutputHistoryDao outputHistoryDao = new OutputHistoryDao();
            // Mapping properties from the node to OutputHistoryDao
            outputHistoryDao.setCloudStatus(outputHistoryNode.hasProperty(CLOUD_STATUS) ? Status.fromValue(outputHistoryNode.getProperty(CLOUD_STATUS).getString()) : null);
            // Each absent property maps to null, not to false or zero, so callers and
            // saveOutputHistory can tell an unset value from a stored one.
            outputHistoryDao.setOutputStatus(outputHistoryNode.hasProperty(Constants.OUTPUT_STATUS_PROPERTY) ? outputHistoryNode.getProperty(Constants.OUTPUT_STATUS_PROPERTY).getString() : null);
            outputHistoryDao.setOutputTitle(outputHistoryNode.hasProperty(Constants.OUTPUT_TITLE) ? outputHistoryNode.getProperty(Constants.OUTPUT_TITLE).getString() : null);
            outputHistoryDao.setOutputName(outputHistoryNode.hasProperty(Constants.OUTPUT_NAME) ? outputHistoryNode.getProperty(Constants.OUTPUT_NAME).getString() : null);
            outputHistoryDao.setOutputSetting(outputHistoryNode.hasProperty("outputSetting") ? outputHistoryNode.getProperty("outputSetting").getString() : null);
            outputHistoryDao.setInitiator(outputHistoryNode.hasProperty(Constants.PUBLISH_INITIATOR) ? outputHistoryNode.getProperty(Constants.PUBLISH_INITIATOR).getString() : null);
            outputHistoryDao.setOutputType(outputHistoryNode.hasProperty(Constants.OUTPUT_TYPE) ? outputHistoryNode.getProperty(Constants.OUTPUT_TYPE).getString() : null);
            // The property name is read exactly as spelled here and must match the name written in
            // saveOutputHistory.
            outputHistoryDao.setDitaotFailure(outputHistoryNode.hasProperty("ditaotFaliure") ? outputHistoryNode.getProperty("ditaotFaliure").getBoolean() : null);
            outputHistoryDao.setDitaOtLogFile(outputHistoryNode.hasProperty("ditaotLogFile") ? outputHistoryNode.getProperty("ditaotLogFile").getString() : null);
            outputHistoryDao.setGeneratedIn(outputHistoryNode.hasProperty("generatedIn") ? outputHistoryNode.getProperty("generatedIn").getLong() : null);
            outputHistoryDao.setQueueTime(outputHistoryNode.hasProperty(QUEUE_TIME) ? outputHistoryNode.getProperty(QUEUE_TIME).getLong() : null);
            outputHistoryDao.setExecutionTime(outputHistoryNode.hasProperty(EXECUTION_TIME) ? outputHistoryNode.getProperty(EXECUTION_TIME).getLong() : null);
            outputHistoryDao.setGeneratedTime(outputHistoryNode.hasProperty(Constants.GENERATED_TIME) ? outputHistoryNode.getProperty(Constants.GENERATED_TIME).getLong() : null);
            outputHistoryDao.setErrorsExist(outputHistoryNode.hasProperty("errorsExist") ? outputHistoryNode.getProperty("errorsExist").getBoolean() : null);
            outputHistoryDao.setActivationId(outputHistoryNode.hasProperty(ACTIVATION_ID) ? outputHistoryNode.getProperty(ACTIVATION_ID).getString() : null);
            outputHistoryDao.setOutputPath(outputHistoryNode.hasProperty("outputPath") ? outputHistoryNode.getProperty("outputPath").getString() : null);
            outputHistoryDao.setCancelledBy(outputHistoryNode.hasProperty("cancelledBy") ? outputHistoryNode.getProperty("cancelledBy").getString() : null);

            return outputHistoryDao;
        } catch (RepositoryException | LoginException e) {
            // Only the path is logged, not the exception, and the method then falls through to
            // return null.
            log.warn("Error in getting OutputHistoryDao from output history node {}", outputHistoryPath);
        }

        return null;
    }

    /**
     * Applies a status update of the publishing service to the output history
     *
     * @param outputHistoryPath path of the output history node
     * @param serviceUpdatesDto update received from the service
     * @return OutputHistoryDao with the update, or null when the node is missing
     */
    public OutputHistoryDao getUpdatedOutputHistory(String outputHistoryPath, ServiceUpdatesDto serviceUpdatesDto) {
        // Works on a fresh copy of the stored values and persists nothing; the caller must pass
        // the result to saveOutputHistory.
        OutputHistoryDao outputHistoryDao = getOutputHistory(outputHistoryPath);
        if (outputHistoryDao == null) {
            return null;
        }
        // These three fields are overwritten even when the update carries null, but
        // saveOutputHistory skips null fields, so a null here leaves the stored value unchanged.
        outputHistoryDao.setCloudStatus(serviceUpdatesDto.getCloudStatus());
        outputHistoryDao.setGeneratedIn(serviceUpdatesDto.getTimeTakenToGenerate());
        outputHistoryDao.setGeneratedTime(serviceUpdatesDto.getGeneratedTime());
        // A blank error never sets errorsExist to false, so a flag set by an earlier update
        // survives; for example, an error of " " keeps a stored true.
        if (StringUtils.isNotBlank(serviceUpdatesDto.getError())) {
            outputHistoryDao.setErrorsExist(true);
        }
        return outputHistoryDao;
    }

    /**
     * This utility method for updating a Publish Map status node
     *
     * @param outputHistoryPath Outputhistory node path
     * @param outputHistoryDao  DAO containing the updated status
     * @return true on update successful
     */
    public boolean saveOutputHistory(String outputHistoryPath, OutputHistoryDao outputHistoryDao) {
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = closableResolver.getResolver().adaptTo(Session.class);
            // A missing node throws here, and the method returns false without writing anything.
            Node outputHistoryNode = session.getNode(outputHistoryPath);
            Status status = Status.fromValue(outputHistoryNode.hasProperty(Constants.OUTPUT_STATUS_PROPERTY) ? outputHistoryNode.getProperty(Constants.OUTPUT_STATUS_PROPERTY).getString() : null);
            // Once the stored status is CANCELLED, a later save cannot replace it. For example, a
            // DAO with FINISHED saved over a cancelled node leaves it CANCELLED, while its other
            // fields are still written.
            if(status!=Status.CANCELLED && outputHistoryDao.getOutputStatus()!=null){
                outputHistoryNode.setProperty(Constants.OUTPUT_STATUS_PROPERTY, outputHistoryDao.getOutputStatus());
            }
            // Every field below follows the same rule: only non-null values are written, so a null
            // in the DAO never clears a property.
            if (outputHistoryDao.getCloudStatus() != null) {
                outputHistoryNode.setProperty(CLOUD_STATUS, outputHistoryDao.getCloudStatus().toString());
            }
            if (outputHistoryDao.getOutputName() != null) {
                outputHistoryNode.setProperty(Constants.OUTPUT_NAME, outputHistoryDao.getOutputName());
            }
            if (outputHistoryDao.getOutputTitle() != null) {
                outputHistoryNode.setProperty(Constants.OUTPUT_TITLE, outputHistoryDao.getOutputTitle());
            }
            if (outputHistoryDao.getOutputSetting() != null) {
                outputHistoryNode.setProperty("outputSetting", outputHistoryDao.getOutputSetting());
            }
            if (outputHistoryDao.getInitiator() != null) {
                outputHistoryNode.setProperty(Constants.PUBLISH_INITIATOR, outputHistoryDao.getInitiator());
            }
            if (outputHistoryDao.getOutputType() != null) {
                outputHistoryNode.setProperty(Constants.OUTPUT_TYPE, outputHistoryDao.getOutputType());
            }
            if (outputHistoryDao.isDitaotFailure() != null) {
                outputHistoryNode.setProperty("ditaotFaliure", outputHistoryDao.isDitaotFailure());
            }
            if (outputHistoryDao.getDitaOtLogFile() != null) {
                outputHistoryNode.setProperty("ditaotLogFile", outputHistoryDao.getDitaOtLogFile());
            }
            if (outputHistoryDao.getGeneratedIn() != null) {
                outputHistoryNode.setProperty("generatedIn", outputHistoryDao.getGeneratedIn());
            }
            if (outputHistoryDao.getQueueTime() != null) {
                outputHistoryNode.setProperty(QUEUE_TIME, outputHistoryDao.getQueueTime());
            }
            if (outputHistoryDao.getExecutionTime() != null) {
                outputHistoryNode.setProperty(EXECUTION_TIME, outputHistoryDao.getExecutionTime());
            }
            if (outputHistoryDao.getGeneratedTime() != null) {
                outputHistoryNode.setProperty(Constants.GENERATED_TIME, outputHistoryDao.getGeneratedTime());
            }
            if (outputHistoryDao.isErrorsExist() != null) {
                outputHistoryNode.setProperty("errorsExist", outputHistoryDao.isErrorsExist());
            }
            if (outputHistoryDao.getActivationId() != null) {
                outputHistoryNode.setProperty(ACTIVATION_ID, outputHistoryDao.getActivationId());
            }
            if (outputHistoryDao.getOutputPath() != null) {
                outputHistoryNode.setProperty("outputPath", outputHistoryDao.getOutputPath());
            }
            if (outputHistoryDao.getCancelledBy() != null) {
                outputHistoryNode.setProperty("cancelledBy", outputHistoryDao.getCancelledBy());
            }
            // The property changes are persisted together only by this save; an exception before
            // it leaves them unsaved when the resolver closes.
            session.save();
            return true;
        } catch (RepositoryException | LoginException e) {
            log.warn("Error in getting OutputHistoryDao from output history node {}", outputHistoryPath);
            return false;
        }
    }

    /**
     * Utility method for updating cloudStatus node property on Dita-ot failed
     *
     * @param outputHistoryPath Map publish node path
     * @param cloudStatusError  cloudStatus related to failure
     */
    public void updateFailureStatus(String outputHistoryPath, Status cloudStatusError) {
        // Returns silently when the history cannot be read, so no failure is recorded for a
        // missing node.
        OutputHistoryDao outputHistoryDao = getOutputHistory(outputHistoryPath);
        if (outputHistoryDao == null) {
            return;
        }
        Set<Status> errorStatus = new HashSet<>(Arrays.asList(Status.TRIGGER_FAILED, Status.DITA_OT_FAILED, Status.UPLOAD_FAILED, Status.FAILED));
        // An existing failure status is kept, so the first reported cause wins. A stored
        // UPLOAD_FAILED stays when this is called with DITA_OT_FAILED, while a null or any status
        // outside the set is replaced; HashSet.contains(null) is false.
        if (!errorStatus.contains(outputHistoryDao.getCloudStatus())) {
            outputHistoryDao.setCloudStatus(cloudStatusError);
        }
        // The output is marked finished and flagged as a DITA-OT failure. If the stored status is
        // CANCELLED, saveOutputHistory keeps it and writes the rest. The save result is not
        // checked.
        outputHistoryDao.setOutputStatus(Status.FINISHED.toString());
        outputHistoryDao.setGeneratedTime(System.currentTimeMillis());
        outputHistoryDao.setDitaotFailure(true);
        saveOutputHistory(outputHistoryPath, outputHistoryDao);
    }

    /**
     * Utility method to append Exception logs to the dita-ot logs
     *
     * @param outputHistoryPath output history node path
     * @param exception         Exception which occurred
     */
    public void addExceptionDetailsToDitaOtLogs(String outputHistoryPath, Exception exception) {
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            // The log asset lives as a child of the history node, and the history node's name
            // names the local working folder.
            String logsNodePath = outputHistoryPath + "/" + Constants.LOGS_NODE_NAME;
            String bundleId = PathUtils.getNodeName(outputHistoryPath);

            Session session = closableResolver.getResolver().adaptTo(Session.class);
            Path localPath = Paths.get(Constants.LOCAL_PATH, bundleId);

            // Local copy of the log at LOCAL_PATH/<node name>/<LOGS_NODE_NAME>. Its parent folder
            // must exist before the stream opens below, or FileOutputStream throws.
            File file = new File(Paths.get(Constants.LOCAL_PATH, bundleId, Constants.LOGS_NODE_NAME).toString());
            if (!Files.isDirectory(localPath)) {
                new File(localPath.toString()).mkdirs();
            }
            // Opening truncates any file left by an earlier call, so the local copy holds only the
            // repository log plus this stack trace.
            try (FileOutputStream fileOutputStream = new FileOutputStream(file);
                 BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);) {

                // When a log asset exists, its original rendition is copied first and the asset
                // node is deleted. The asset rebuilt below therefore holds the old log followed by
                // the new trace.
                if (session.nodeExists(logsNodePath)) {
                    String contentNode = logsNodePath + "/jcr:content/renditions/original/jcr:content";
                    Node logsOriginalContentNode = session.getNode(contentNode);
                    Binary binaryContent = logsOriginalContentNode.getProperty("jcr:data").getBinary();
                    try (InputStream is = binaryContent.getStream()) {
                        // Copies in 8 KiB chunks until read returns -1 at end of stream, writing
                        // only the bytesRead bytes actually filled in each chunk.
                        byte[] buffer = new byte[8 * 1024];
                        int bytesRead = is.read(buffer);
                        while (bytesRead != -1) {
                            bufferedOutputStream.write(buffer, 0, bytesRead);
                            bytesRead = is.read(buffer);
                        }
                    }
                    binaryContent.dispose();
                    NodeUtils.deleteNode(session, logsNodePath, true);
                }
                // The full stack trace is appended after the old log, encoded in the platform
                // default charset.
                StringWriter sw = new StringWriter();
                exception.printStackTrace(new PrintWriter(sw, true));
                bufferedOutputStream.write(sw.toString().getBytes(Charset.defaultCharset()));

            }

            // The log path is recorded only when none is stored yet, leaving an existing reference
            // untouched.
            Node outputHistoryNode = session.getNode(outputHistoryPath);
            if (!outputHistoryNode.hasProperty("ditaotLogFile")) {
                outputHistoryNode.setProperty("ditaotLogFile", outputHistoryPath + "/" + Constants.LOGS_NODE_NAME);
                session.save();
            }
            // The file is reopened only after the writing streams have closed and flushed, so the
            // asset gets the complete content.
            try (InputStream fis = new FileInputStream(file)) {
                createAsset(closableResolver, logsNodePath, fis);
            }

        } catch (Exception e1) {
            // Any failure, including I/O errors, is logged and swallowed; nothing is thrown to the
            // caller.
            log.error("Error in appending exception logs to dita-ot logs", e1);
        }
    }

    /**
     * Creates the log file asset in AEM
     *
     * @param closableResolver Closable Resolver
     * @param logsNodePath     path of the log asset
     * @param fis              InputStream
     */
    @VisibleForTesting
    void createAsset(ClosableResolver closableResolver, String logsNodePath, InputStream fis) {
        // Package-private so tests can call or replace it. It builds the asset through the
        // caller's resolver, so it must run before that resolver is closed.
        AssetManagerFacade assetManagerFacade = new AssetManagerFacade(closableResolver.getResolver());
        assetManagerFacade.createAsset(logsNodePath, fis, Constants.MIME_TYPE_TEXT, true);
    }

    /**
     * Utility function which checks if the execution was cancelled.
     *
     * @param outputHistoryPath output history node path
     * @return true if cancelled
     */
    public boolean isCancelled(String outputHistoryPath) {
        // The stored status is read before the job is checked, so a cancellation recorded on the
        // node takes precedence.
        OutputHistoryDao outputHistoryDao = getOutputHistory(outputHistoryPath);
        OutputJob currentJob = outputJobManager.getCurrentJob();
        // A history that cannot be read counts as cancelled, as does a stored CANCELLED status;
        // the running job, if any, is then marked cancelled to match.
        if (outputHistoryDao == null || Status.CANCELLED.toString().equals(outputHistoryDao.getOutputStatus())) {
            if (currentJob != null) {
                currentJob.setCancelled();
            }
            return true;
        } else if (currentJob != null && (currentJob.isCancelled() || currentJob.isCancellationRequested())) {
            outputHistoryDao.setOutputStatus(Status.CANCELLED.toString());
            outputHistoryDao.setCancelledBy(currentJob.getCancelledBy());
            outputHistoryDao.setGeneratedTime(System.currentTimeMillis());
            saveOutputHistory(outputHistoryPath, outputHistoryDao);
            currentJob.setCancelled();
            return true;
        }
        // Reached only when the node is readable and not cancelled, and there is either no current
        // job or one with no cancellation.
        return false;
    }
}
