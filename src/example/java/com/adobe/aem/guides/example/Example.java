/*
 * The example: starts the host and runs each job of the bundle as AEM would call it, printing what changed.
 */
package com.adobe.aem.guides.example;

import com.adobe.aem.guides.controller.FileSaveController;
import com.adobe.aem.guides.controller.PublishStatusController;
import com.adobe.aem.guides.workflow.steps.CloudPublishTriggerStep;
import com.adobe.aem.guides.workflow.steps.CloudPublishWorkflow;
import com.adobe.aem.guides.workflow.steps.GenerateAemSiteStep;
import com.adobe.aem.guides.workflow.steps.PostGenerationStep;
import com.adobe.aem.guides.workflow.steps.StatusCheckerStep;
import com.adobe.fmdita.output.Preset;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.day.cq.workflow.WorkflowService;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;

/**
 * Drives the bundle end to end on one Host: PDF and native PDF publishing, the status and file
 * callback servlets, then the older workflow steps on a single work item, printing the repository
 * state each one leaves behind.
 */
public class Example {

    /**
     * Runs the four scenarios in order against the same host and repository; the first exception
     * stops the rest, is printed and turns into exit code 1, and try-with-resources closes the
     * host before System.exit is reached.
     */
    public static void main(String[] args) throws Exception {
        int exit = 0;
        try (Host host = new Host(Collections.emptyMap())) {
            System.out.println("== Cloud service stand-in at " + host.cloudService.getBaseUrl());
            // Each run passes its own execution id to newOutputHistory and, for the cloud run,
            // looks for a temp folder of that id, so the two runs share neither.
            publish(host, "exec-pdf-1", false);
            publish(host, "exec-native-1", true);
            servlets(host);
            olderWorkflowSteps(host);
        } catch (Exception e) {
            e.printStackTrace();
            exit = 1;
        }
        // Oak's background threads do not end by themselves
        System.exit(exit);
    }

    /** Publishing to PDF and native PDF: the workflow step creates the Sling job, the job engine runs PublishingJob. */
    static void publish(Host host, String executionId, boolean nativePdf) throws Exception {
        System.out.println("\n== Publish " + Host.MAP + (nativePdf ? " as native PDF" : " to PDF through the cloud service"));
        // The history path goes to the workflow through the outputHistoryPath metadata entry and
        // is read back after the job to show what the job wrote there.
        String historyPath = host.newOutputHistory(executionId);
        WorkItem item = workItem(Host.MAP);
        MetaDataMap metadata = item.getWorkflowData().getMetaDataMap();
        metadata.put("outputHistoryPath", historyPath);
        metadata.put("outputName", Host.OUTPUT_NAME);
        // The nodejs flag together with a templatePath is the only difference in input between the
        // native PDF run and the cloud service run.
        if (nativePdf) {
            metadata.put("nodejs", "true");
            metadata.put("templatePath", "/content/dam/dita-templates/pdf/default");
        }
        // The step gets a fresh WorkflowSession and an empty argument map; the job's result is
        // read as soon as execute returns, where PublishingJobTest expects succeeded, failed or
        // cancelled.
        host.get(CloudPublishWorkflow.class).execute(item, new WorkflowSession(), new MetaDataMap());
        System.out.println("Job result: " + host.jobEngine.getLastResult());
        try (ResourceResolver resolver = host.login()) {
            Session session = resolver.adaptTo(Session.class);
            Node history = session.getNode(historyPath);
            System.out.println("Output history " + historyPath + ": " + properties(history));
            // The native PDF is read from a fixed path, while the cloud run's PDF path comes from
            // the outputPath property the job set on the output history.
            String pdf = nativePdf ? "/content/dam/fmdita-outputs/pdfs/sample.pdf"
                    : history.getProperty("outputPath").getString();
            // An asset keeps its bytes in jcr:data under
            // jcr:content/renditions/original/jcr:content, and the length of that property is the
            // PDF size in bytes.
            Node original = session.getNode(pdf + "/jcr:content/renditions/original/jcr:content");
            System.out.println("PDF asset " + pdf + ": " + original.getProperty("jcr:data").getLength() + " bytes");
            // Preset, post-publish workflows, HTML logs and temp cleanup are checked only for the
            // cloud run; PublishingJobTest asserts the temp folder is gone after such a run.
            if (!nativePdf) {
                System.out.println("Preset: " + properties(session.getNode(Host.PRESET)));
                System.out.println("Post-publish workflows started: " + host.get(WorkflowService.class).getStartedWorkflows());
                String html = "/var/dxml/logs" + historyPath + "/logs.txt.html";
                System.out.println("Logs as HTML at " + html + ": " + session.nodeExists(html));
                System.out.println("Temp files left in /var/dxml/temp/publishing/" + executionId + ": "
                        + session.nodeExists("/var/dxml/temp/publishing/" + executionId));
            }
        }
    }

    /** Status and file callbacks: the cloud service calls back the servlets. */
    static void servlets(Host host) throws Exception {
        System.out.println("\n== Status callback servlet (POST /bin/aem/guides/cloud/publish/status)");
        String historyPath = host.newOutputHistory("exec-callback-1");
        try (ResourceResolver resolver = host.login()) {
            MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver);
            // A COMPLETED update with timing fields; CallbackServletsTest shows it saved on the
            // history as cloudStatus completed, generatedIn 4200 and generatedTime as sent.
            request.addRequestParameter("updateJson", "{\"outputHistoryPath\":\"" + historyPath + "\","
                    + "\"cloudStatus\":\"COMPLETED\",\"executionId\":\"exec-callback-1\","
                    + "\"timeTakenToGenerate\":4200,\"generatedTime\":1765400000000}");
            MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
            host.get(PublishStatusController.class).doPost(request, response);
            Session session = resolver.adaptTo(Session.class);
            // refresh(false) drops the session's cached state, so the properties printed are the
            // ones the servlet saved.
            session.refresh(false);
            System.out.println("Status " + response.getStatus() + "; output history: " + properties(session.getNode(historyPath)));

            System.out.println("\n== File save servlet (POST /bin/aem/guides/cloud/publish/file)");
            String folder = "/content/dam/guides/output/uploads";
            // The same file is posted twice: false creates the asset, then true keeps that asset
            // and replaces its original rendition, so the last printed text is the second content.
            for (String createVersion : Arrays.asList("false", "true")) {
                MockSlingHttpServletRequest fileRequest = new MockSlingHttpServletRequest(resolver);
                String content = "report saved with createVersion=" + createVersion;
                // The parameter name is the file name the servlet saves under jcrPath, giving
                // /content/dam/guides/output/uploads/report.txt here.
                fileRequest.addRequestParameter("report.txt", content.getBytes(StandardCharsets.UTF_8), "text/plain");
                fileRequest.addRequestParameter("jcrPath", folder);
                fileRequest.addRequestParameter("createVersion", createVersion);
                MockSlingHttpServletResponse fileResponse = new MockSlingHttpServletResponse();
                host.get(FileSaveController.class).doPost(fileRequest, fileResponse);
                session.refresh(false);
                Node original = session.getNode(folder + "/report.txt/jcr:content/renditions/original/jcr:content");
                System.out.println("createVersion=" + createVersion + ": status " + fileResponse.getStatus()
                        + ", original rendition of " + folder + "/report.txt now holds \""
                        + original.getProperty("jcr:data").getString() + "\"");
            }
        }
    }

    /** The older workflow process steps, in order on one work item. */
    static void olderWorkflowSteps(Host host) throws Exception {
        System.out.println("\n== Older workflow steps");
        String historyPath = host.newOutputHistory("exec-older-1");
        WorkItem item = workItem(Host.MAP);
        MetaDataMap metadata = item.getWorkflowData().getMetaDataMap();
        try (ResourceResolver resolver = host.login()) {
            // The preset node is loaded as a Preset, and its history path, target folder and file
            // name are overridden before the whole object goes into the metadata map for the
            // steps.
            Preset preset = Preset.getFromNode(resolver.adaptTo(Session.class).getNode(Host.PRESET));
            preset.outputHistoryPath = historyPath;
            preset.targetPath = "/content/dam/guides/output/sample";
            preset.fileName = "sample-guide.pdf";
            metadata.put("preset", preset);
        }
        // commonAncestor is a parent of every listed path; stripping it plus one slash, as
        // getDownloadLinkOfTempCopy does, turns
        // /content/dam/guides/sample/topics/introduction.dita into topics/introduction.dita.
        metadata.put("dependencies", Arrays.asList(Host.MAP, "/content/dam/guides/sample/topics/introduction.dita",
                "/content/dam/guides/sample/topics/installation.dita"));
        metadata.put("images", new HashSet<>(List.of("/content/dam/guides/sample/images/logo.svg")));
        metadata.put("commonAncestor", "/content/dam/guides/sample");
        metadata.put("outputHistoryPath", historyPath);
        metadata.put("mapAbsName", Host.MAP);
        metadata.put("initiator", "admin");
        // One WorkflowSession is shared by all steps, so workflows started by any of them
        // accumulate in it and are printed after PostGenerationStep.
        WorkflowSession wfSession = new WorkflowSession();

        // The trigger step writes executionId into the item's metadata, which the callback below
        // reuses; the last request the cloud service recorded is the one this step sent.
        host.get(CloudPublishTriggerStep.class).execute(item, wfSession, new MetaDataMap());
        JsonNode sent = host.cloudService.getRequests().get(host.cloudService.getRequests().size() - 1);
        System.out.println("Trigger MicroService: executionId " + metadata.get("executionId"));
        for (JsonNode file : sent.get("files")) {
            System.out.println("  link sent for " + file.get("name").asText() + ": " + file.get("directDownloadLink").asText());
        }
        System.out.println("  credentials sent: " + sent.get("auth"));

        try (ResourceResolver resolver = host.login()) {
            MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver);
            // The COMPLETED callback is posted before StatusCheckerStep runs, so the status is
            // already saved when the checker looks for it.
            request.addRequestParameter("updateJson", "{\"outputHistoryPath\":\"" + historyPath
                    + "\",\"cloudStatus\":\"COMPLETED\",\"executionId\":\"" + metadata.get("executionId") + "\"}");
            MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
            host.get(PublishStatusController.class).doPost(request, response);
            System.out.println("Service callback: status " + response.getStatus());
        }
        StatusCheckerStep statusChecker = host.get(StatusCheckerStep.class);
        // Shortens the checker's poll interval to 100 so the run does not wait long between
        // checks.
        statusChecker.setPollIntervalMil(100);
        statusChecker.execute(item, wfSession, new MetaDataMap());
        System.out.println("Status Checker: cloudStatus completed");
        host.get(PostGenerationStep.class).execute(item, wfSession, new MetaDataMap());
        System.out.println("Ingest Logs: workflows started " + wfSession.getStartedWorkflows());
        host.get(GenerateAemSiteStep.class).execute(item, wfSession, new MetaDataMap());
        System.out.println("Generate Aem Site: logged its warning");
    }

    /**
     * A work item whose workflow was started by admin and whose payload is the given path, which
     * every caller here sets to the map.
     */
    static WorkItem workItem(String payload) {
        return new WorkItem(new Workflow("admin"), new WorkflowData(payload));
    }

    /**
     * Collects the node's properties into a TreeMap so they print sorted by name; jcr: properties
     * are skipped, and multi-valued ones are shown through Arrays.toString of their Value array.
     */
    static TreeMap<String, String> properties(Node node) throws Exception {
        TreeMap<String, String> properties = new TreeMap<>();
        for (PropertyIterator it = node.getProperties(); it.hasNext();) {
            Property property = it.nextProperty();
            if (!property.getName().startsWith("jcr:")) {
                properties.put(property.getName(), property.isMultiple()
                        ? Arrays.toString(property.getValues()) : property.getString());
            }
        }
        return properties;
    }
}
