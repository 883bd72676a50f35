/*
 * Tests the status and file-save servlets on one Host that the whole class shares, started before
 * the first test and closed after the last. Each test logs in its own resolver. postStatus and
 * postFile send a mock POST, then refresh the session so assertions read what the servlet saved.
 * One test turns off the usePublishMicroService setting, and it is put back to true after every
 * test, so the rest run with the servlets enabled.
 */
package com.adobe.aem.guides.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.aem.guides.example.Host;
import com.adobe.fmdita.assets.AssetManagerFacade;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.servlethelpers.MockSlingHttpServletRequest;
import org.apache.sling.servlethelpers.MockSlingHttpServletResponse;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The servlets the cloud service calls back, as the example host joins them. */
public class CallbackServletsTest {
    private static final String FOLDER = "/content/dam/guides/output/uploads";
    private static Host host;
    private ResourceResolver resolver;
    private Session session;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new Host(Collections.emptyMap());
    }

    @AfterClass
    public static void stopHost() {
        host.close();
    }

    @Before
    public void login() throws Exception {
        resolver = host.login();
        session = resolver.adaptTo(Session.class);
    }

    @After
    public void logout() {
        // Reset before the resolver is closed, whether or not the test passed, because the host
        // and its settings outlive each test.
        host.settings.put("usePublishMicroService", "true");
        resolver.close();
    }

    private MockSlingHttpServletResponse postStatus(String updateJson) throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver);
        request.addRequestParameter("updateJson", updateJson);
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        host.get(PublishStatusController.class).doPost(request, response);
        session.refresh(false);
        return response;
    }

    private MockSlingHttpServletResponse postFile(String content, String jcrPath, String createVersion)
            throws Exception {
        MockSlingHttpServletRequest request = new MockSlingHttpServletRequest(resolver);
        request.addRequestParameter("report.txt", content.getBytes(StandardCharsets.UTF_8), "text/plain");
        // A null jcrPath or createVersion leaves that parameter out, which is how the tests send
        // incomplete requests.
        if (jcrPath != null) {
            request.addRequestParameter("jcrPath", jcrPath);
        }
        if (createVersion != null) {
            request.addRequestParameter("createVersion", createVersion);
        }
        MockSlingHttpServletResponse response = new MockSlingHttpServletResponse();
        host.get(FileSaveController.class).doPost(request, response);
        session.refresh(false);
        return response;
    }

    private String savedFile() throws Exception {
        // Reads the text of report.txt's original rendition, decoding its bytes as UTF-8.
        Node content = session.getNode(FOLDER + "/report.txt/" + AssetManagerFacade.ORIGINAL + "/jcr:content");
        return IOUtils.toString(content.getProperty("jcr:data").getBinary().getStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void aStatusUpdateIsSavedOnTheOutputHistory() throws Exception {
        String history = host.newOutputHistory("exec-callback");
        // COMPLETED is expected back lowercased as cloudStatus completed, and timeTakenToGenerate
        // is saved under the name generatedIn, while generatedTime keeps its name and value.
        MockSlingHttpServletResponse response = postStatus("{\"outputHistoryPath\":\"" + history + "\","
                + "\"cloudStatus\":\"COMPLETED\",\"executionId\":\"exec-callback\",\"timeTakenToGenerate\":4200,"
                + "\"generatedTime\":1765400000000}");
        assertEquals(200, response.getStatus());
        Node node = session.getNode(history);
        assertEquals("completed", node.getProperty("cloudStatus").getString());
        assertEquals(4200, node.getProperty("generatedIn").getLong());
        assertEquals(1765400000000L, node.getProperty("generatedTime").getLong());
    }

    @Test
    public void badOrIncompleteUpdatesAreRejected() throws Exception {
        // Three rejected shapes: text that is not JSON, an update without outputHistoryPath and an
        // unknown cloudStatus; each gets 400 with code INVALID_REQUEST_PARAMS.
        for (String updateJson : new String[] {"{not json", "{\"cloudStatus\":\"COMPLETED\"}",
            "{\"outputHistoryPath\":\"/var/x\",\"cloudStatus\":\"unknown\"}"}) {
            MockSlingHttpServletResponse response = postStatus(updateJson);
            assertEquals(400, response.getStatus());
            assertTrue(response.getOutputAsString().contains("\"code\":\"INVALID_REQUEST_PARAMS\""));
        }
    }

    @Test
    public void anUpdateOfAMissingOutputHistoryIsPathNotFound() throws Exception {
        // A well-formed update naming a history that does not exist still answers 400, but with
        // code PATH_NOT_FOUND.
        MockSlingHttpServletResponse response = postStatus(
                "{\"outputHistoryPath\":\"/content/dam/missing/history\",\"cloudStatus\":\"FAILED\"}");
        assertEquals(400, response.getStatus());
        assertTrue(response.getOutputAsString().contains("\"code\":\"PATH_NOT_FOUND\""));
    }

    @Test
    public void bothServletsAreNotAllowedWhenTheCloudServiceIsOff() throws Exception {
        // With the cloud service switched off, both servlets answer 405 and write nothing: no
        // cloudStatus on the history and no report.txt in the folder.
        host.settings.put("usePublishMicroService", "false");
        String history = host.newOutputHistory("exec-off");
        assertEquals(405, postStatus("{\"outputHistoryPath\":\"" + history + "\",\"cloudStatus\":\"FAILED\"}").getStatus());
        assertFalse(session.getNode(history).hasProperty("cloudStatus"));
        assertEquals(405, postFile("off", FOLDER, "false").getStatus());
        assertFalse(session.nodeExists(FOLDER + "/report.txt"));
    }

    @Test
    public void aFileRequestWithoutJcrPathIsRejected() throws Exception {
        MockSlingHttpServletResponse response = postFile("no path", null, "false");
        assertEquals(400, response.getStatus());
        assertTrue(response.getOutputAsString().contains("\"code\":\"INVALID_REQUEST_PARAMS\""));
    }

    @Test
    public void aFileRequestWithoutCreateVersionSavesWithoutVersion() throws Exception {
        // A missing createVersion is accepted and the file is still saved, here into a default
        // subfolder that the request names.
        assertEquals(200, postFile("no version", FOLDER + "/default", null).getStatus());
        assertTrue(session.nodeExists(FOLDER + "/default/report.txt"));
    }

    @Test
    public void aFileIsSavedAsAnAssetThenItsOriginalRenditionIsReplacedForANewVersion() throws Exception {
        // Three saves of one file: a plain save creates the asset, a versioned save replaces its
        // content but keeps the kept marker on jcr:content, and a later plain save recreates the
        // asset, so the marker is gone.
        assertEquals(200, postFile("first", FOLDER, "false").getStatus());
        assertEquals("first", savedFile());
        session.getNode(FOLDER + "/report.txt/jcr:content").setProperty("kept", true);
        session.save();

        assertEquals(200, postFile("second", FOLDER, "true").getStatus());
        assertEquals("second", savedFile());
        assertTrue(session.getNode(FOLDER + "/report.txt/jcr:content").hasProperty("kept"));

        assertEquals(200, postFile("third", FOLDER, "false").getStatus());
        assertEquals("third", savedFile());
        assertFalse(session.getNode(FOLDER + "/report.txt/jcr:content").hasProperty("kept"));
    }
}
