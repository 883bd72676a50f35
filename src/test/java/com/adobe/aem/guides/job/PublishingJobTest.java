/*
 * Tests a full publishing run on one Host shared by the class. publish builds a work item for the
 * map with outputHistoryPath, outputName and any extra metadata, runs CloudPublishWorkflow and
 * returns the job engine's last result, which is succeeded, failed or cancelled in these tests.
 * After each test, resetService puts the cloud service back to trigger status 200 and result
 * finished, so an error set by one test does not reach the next. Assertions then read the output
 * history node, the PDF asset, the logs, the started workflows and the requests the cloud service
 * recorded.
 */
package com.adobe.aem.guides.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.aem.guides.common.Status;
import com.adobe.aem.guides.dto.FileDto;
import com.adobe.aem.guides.example.Host;
import com.adobe.aem.guides.services.ContentPackagingService;
import com.adobe.aem.guides.services.PublishStatusService;
import com.adobe.aem.guides.workflow.steps.CloudPublishWorkflow;
import com.adobe.fmdita.assets.AssetManagerFacade;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.workflow.WorkflowService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The publishing job as the example host joins it: CloudPublishWorkflow, the Sling job, PublishingJob and its steps. */
public class PublishingJobTest {
    private static Host host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new Host(Collections.emptyMap());
    }

    @AfterClass
    public static void stopHost() {
        host.close();
    }

    @After
    public void resetService() {
        host.cloudService.setTriggerStatus(200);
        host.cloudService.setResultStatus("finished");
    }

    /** Runs the workflow step for a new output history and returns the result of the job it created. */
    private static String publish(String historyPath, MetaDataMap extra) throws Exception {
        WorkflowData data = new WorkflowData(Host.MAP);
        data.getMetaDataMap().put("outputHistoryPath", historyPath);
        data.getMetaDataMap().put("outputName", Host.OUTPUT_NAME);
        // Extras are put last, so an extra entry with the same key replaces outputHistoryPath or
        // outputName.
        data.getMetaDataMap().putAll(extra);
        host.get(CloudPublishWorkflow.class).execute(new WorkItem(new Workflow("author"), data),
                new WorkflowSession(), new MetaDataMap());
        return host.jobEngine.getLastResult();
    }

    private static String text(Session session, String path) throws Exception {
        Node content = session.getNode(path + "/" + AssetManagerFacade.ORIGINAL + "/jcr:content");
        return IOUtils.toString(content.getProperty("jcr:data").getBinary().getStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void publishesTheMapToPdfThroughTheCloudService() throws Exception {
        String history = host.newOutputHistory("exec-test-pdf");
        // A successful cloud run leaves outputStatus and cloudStatus finished, writes the PDF at
        // the asserted path and records that path on the history and as the preset's
        // fmdita-lastPublishedPath.
        assertEquals("succeeded", publish(history, new MetaDataMap()));
        try (ResourceResolver resolver = host.login()) {
            Session session = resolver.adaptTo(Session.class);
            Node node = session.getNode(history);
            assertEquals("finished", node.getProperty("outputStatus").getString());
            assertEquals("finished", node.getProperty("cloudStatus").getString());
            String pdf = "/content/dam/guides/output/sample/sample-guide.pdf";
            assertEquals(pdf, node.getProperty("outputPath").getString());
            assertTrue(text(session, pdf).startsWith("%PDF-1.4"));
            // The PDF text names each packed file by a relative path such as
            // topics/introduction.dita or images/logo.svg.
            assertTrue(text(session, pdf).contains("(File: topics/introduction.dita)"));
            assertTrue(text(session, pdf).contains("(File: images/logo.svg)"));
            assertTrue(text(session, history + "/logs.txt").contains("PDF generated"));
            assertEquals(pdf, session.getNode(Host.PRESET).getProperty("fmdita-lastPublishedPath").getString());
            // The log is also rendered as HTML under /var/dxml/logs followed by the history path,
            // and the execution's temp folder is removed once the job ends.
            assertTrue(session.nodeExists("/var/dxml/logs" + history + "/logs.txt.html"));
            assertFalse(session.nodeExists("/var/dxml/temp/publishing/exec-test-pdf"));
        }
        List<String> started = host.get(WorkflowService.class).getStartedWorkflows();
        // The string form of the last started workflow contains outputHistoryPath set to this
        // history.
        assertTrue(started.get(started.size() - 1).contains("outputHistoryPath=" + history));
        String request = host.cloudService.getRequests().get(host.cloudService.getRequests().size() - 1).toString();
        // The trigger request carries the ditaval files by name and the event provider id
        // guides-publishing-events.
        assertTrue(request.contains("\"ditavalFiles\":[{\"name\":\"print.ditaval\""));
        assertTrue(request.contains("\"providerId\":\"guides-publishing-events\""));
    }

    @Test
    public void publishesNativePdfFromTheMapsFiles() throws Exception {
        String history = host.newOutputHistory("exec-test-native");
        MetaDataMap nativePdf = new MetaDataMap();
        // nodejs and templatePath switch the run to native PDF, which lands at a fixed path and
        // includes the map's own files, sample.rhpj among them.
        nativePdf.put("nodejs", "true");
        nativePdf.put("templatePath", "/content/dam/dita-templates/pdf/default");
        assertEquals("succeeded", publish(history, nativePdf));
        try (ResourceResolver resolver = host.login()) {
            Session session = resolver.adaptTo(Session.class);
            String pdf = "/content/dam/fmdita-outputs/pdfs/sample.pdf";
            assertEquals(pdf, session.getNode(history).getProperty("outputPath").getString());
            assertTrue(text(session, pdf).contains("(File: sample.rhpj)"));
            assertTrue(text(session, pdf).contains("(File: topics/installation.dita)"));
        }
    }

    @Test
    public void aServiceErrorFailsTheJobAndAppendsTheExceptionToTheLogs() throws Exception {
        // A 503 from the trigger call fails the job: cloudStatus becomes failed while outputStatus
        // is still finished, and the logs get the error naming the execution id.
        host.cloudService.setTriggerStatus(503);
        String history = host.newOutputHistory("exec-test-error");
        assertEquals("failed", publish(history, new MetaDataMap()));
        try (ResourceResolver resolver = host.login()) {
            Session session = resolver.adaptTo(Session.class);
            Node node = session.getNode(history);
            assertEquals("failed", node.getProperty("cloudStatus").getString());
            assertEquals("finished", node.getProperty("outputStatus").getString());
            assertTrue(text(session, history + "/logs.txt").contains("Error in Calling microservice for execution id exec-test-error"));
        }
    }

    @Test
    public void aDitaOtFailureInTheJournalFailsTheJob() throws Exception {
        // A dita-ot-failed result is kept verbatim as cloudStatus, sets ditaotFaliure to true and
        // leaves no outputPath.
        host.cloudService.setResultStatus("dita-ot-failed");
        String history = host.newOutputHistory("exec-test-ditaot");
        assertEquals("failed", publish(history, new MetaDataMap()));
        try (ResourceResolver resolver = host.login()) {
            Session session = resolver.adaptTo(Session.class);
            Node node = session.getNode(history);
            assertEquals("dita-ot-failed", node.getProperty("cloudStatus").getString());
            assertTrue(node.getProperty("ditaotFaliure").getBoolean());
            assertFalse(node.hasProperty("outputPath"));
            assertTrue(text(session, history + "/logs.txt").contains("DITA-OT ended with dita-ot-failed"));
        }
    }

    @Test
    public void aCancelledOutputHistoryStopsTheJobBeforeItsSteps() throws Exception {
        String history = host.newOutputHistory("exec-test-cancel");
        // The request count is taken before publishing; the same count afterwards shows the
        // cancelled job sent nothing to the cloud service.
        int requests = host.cloudService.getRequests().size();
        try (ResourceResolver resolver = host.login()) {
            Session session = resolver.adaptTo(Session.class);
            // Marking the history cancelled before the run makes the job return cancelled without
            // running its steps.
            session.getNode(history).setProperty("outputStatus", "cancelled");
            session.save();
        }
        assertEquals("cancelled", publish(history, new MetaDataMap()));
        assertEquals(requests, host.cloudService.getRequests().size());
    }

    @Test
    public void aFailureOfAMissingOutputHistoryIsNotSaved() throws Exception {
        String history = "/content/dam/guides/sample/sample.ditamap/jcr:content/outputhistory/exec-test-missing";
        // Updating the failure status of a history that does not exist must not create that node.
        host.get(PublishStatusService.class).updateFailureStatus(history, Status.FAILED);
        try (ResourceResolver resolver = host.login()) {
            assertFalse(resolver.adaptTo(Session.class).nodeExists(history));
        }
    }

    @Test
    public void aDitavalFileNameUsedTwiceIsRenamed() throws Exception {
        String second = "/content/dam/guides/other/print.ditaval";
        try (ResourceResolver resolver = host.login()) {
            // A second ditaval with the same file name in another folder; the third path passed
            // below does not exist.
            new AssetManagerFacade(resolver).createAsset(second,
                    new ByteArrayInputStream("<val/>".getBytes(StandardCharsets.UTF_8)), "application/xml", true);
            List<FileDto> ditavals = host.get(ContentPackagingService.class).getDitavalFileLinks(resolver,
                    new String[] {"/content/dam/guides/sample/filters/print.ditaval", second, "/content/dam/missing.ditaval"});
            // Links keep input order; the repeated name gets -0 before its extension, so
            // print.ditaval becomes print-0.ditaval, and the missing path yields no entry.
            assertEquals(Arrays.asList("print.ditaval", "print-0.ditaval"),
                    ditavals.stream().map(FileDto::getName).collect(Collectors.toList()));
        }
    }
}
