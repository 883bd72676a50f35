package com.adobe.aem.guides.workflow.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.aem.guides.example.Host;
import com.adobe.fmdita.output.Preset;
import com.adobe.granite.workflow.WorkflowException;
import com.adobe.granite.workflow.WorkflowSession;
import com.adobe.granite.workflow.exec.WorkItem;
import com.adobe.granite.workflow.exec.Workflow;
import com.adobe.granite.workflow.exec.WorkflowData;
import com.adobe.granite.workflow.metadata.MetaDataMap;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import javax.jcr.Session;

import org.apache.sling.api.resource.ResourceResolver;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The older workflow process steps, as the example host joins them. */
public class OlderWorkflowStepsTest {
    private static Host host;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new Host(Collections.emptyMap());
    }

    @AfterClass
    public static void stopHost() {
        host.close();
    }

    private static WorkItem workItem(String historyPath) throws Exception {
        WorkflowData data = new WorkflowData(Host.MAP);
        MetaDataMap metadata = data.getMetaDataMap();
        try (ResourceResolver resolver = host.login()) {
            Preset preset = Preset.getFromNode(resolver.adaptTo(Session.class).getNode(Host.PRESET));
            preset.outputHistoryPath = historyPath;
            metadata.put("preset", preset);
        }
        metadata.put("dependencies", Arrays.asList(Host.MAP, "/content/dam/guides/sample/topics/introduction.dita"));
        metadata.put("images", Set.of("/content/dam/guides/sample/images/logo.svg"));
        metadata.put("commonAncestor", "/content/dam/guides/sample");
        metadata.put("outputHistoryPath", historyPath);
        metadata.put("mapAbsName", Host.MAP);
        metadata.put("initiator", "author");
        return new WorkItem(new Workflow("author"), data);
    }

    private static void setCloudStatus(String historyPath, String status) throws Exception {
        try (ResourceResolver resolver = host.login()) {
            Session session = resolver.adaptTo(Session.class);
            session.getNode(historyPath).setProperty("cloudStatus", status);
            session.save();
        }
    }

    private static void assertStatusCheckFails(WorkItem item, String message) {
        StatusCheckerStep statusChecker = host.get(StatusCheckerStep.class);
        statusChecker.setPollIntervalMil(10);
        statusChecker.setTotalPollingDurationMil(30);
        try {
            statusChecker.execute(item, new WorkflowSession(), new MetaDataMap());
            fail("status check passed");
        } catch (WorkflowException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void theTriggerStepSendsOneLinkPerFileAndStoresTheExecutionId() throws Exception {
        WorkItem item = workItem(host.newOutputHistory("exec-older-trigger"));
        host.get(CloudPublishTriggerStep.class).execute(item, new WorkflowSession(), new MetaDataMap());

        JsonNode sent = host.cloudService.getRequests().get(host.cloudService.getRequests().size() - 1);
        assertEquals(3, sent.get("files").size());
        for (JsonNode file : sent.get("files")) {
            assertTrue(file.get("directDownloadLink").asText().startsWith("file:"));
        }
        assertEquals("image", sent.get("files").get(2).get("type").asText().toLowerCase());
        assertEquals("cloud-publisher", sent.get("auth").get("username").asText());
        assertEquals("sample.ditamap", sent.get("metadata").get("mapName").asText());
        assertNotNull(item.getWorkflowData().getMetaDataMap().get("executionId", String.class));
    }

    @Test
    public void theStatusCheckerWaitsForACompletedCloudStatus() throws Exception {
        assertStatusCheckFails(workItem("/content/dam/missing/history"), "output history node missing");

        String history = host.newOutputHistory("exec-older-status");
        assertStatusCheckFails(workItem(history), "cloud status property missing");

        setCloudStatus(history, "failed");
        assertStatusCheckFails(workItem(history), "Publishing job has not yet completed");

        setCloudStatus(history, "completed");
        host.get(StatusCheckerStep.class).execute(workItem(history), new WorkflowSession(), new MetaDataMap());
    }

    @Test
    public void theIngestLogsStepStartsThePostPublishWorkflowOnlyWhenThePresetAsksForIt() throws Exception {
        String history = host.newOutputHistory("exec-older-ingest");
        setCloudStatus(history, "completed");
        WorkItem item = workItem(history);
        WorkflowSession wfSession = new WorkflowSession();
        host.get(PostGenerationStep.class).execute(item, wfSession, new MetaDataMap());
        assertEquals(1, wfSession.getStartedWorkflows().size());
        assertTrue(wfSession.getStartedWorkflows().get(0).startsWith("/var/workflow/models/guides-post-publish on " + Host.MAP));
        assertTrue(wfSession.getStartedWorkflows().get(0).contains("isSuccess=true"));

        item.getWorkflowData().getMetaDataMap().get("preset", Preset.class).performPostPublish = false;
        host.get(PostGenerationStep.class).execute(item, wfSession, new MetaDataMap());
        assertEquals(1, wfSession.getStartedWorkflows().size());
    }
}
