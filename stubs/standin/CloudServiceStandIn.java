/*
 * Stand-in for the cloud publishing service, the Adobe I/O Events journal and the IMS sign-in endpoint:
 * one small HTTP server on loopback, its port chosen at start.
 * - POST /publish: a trigger with a requestUri (the newer flow), signed in with a token of /ims/token,
 *   reads the stored request, downloads the assets zip, writes a PDF that lists the zip's files and a log
 *   to the request's upload links, records a journal event with the executionId and the result status,
 *   and answers an activationId. A request without requestUri (the older flow) is recorded and answered
 *   with an executionId.
 * - POST /ims/token: an access token for client credentials.
 * - GET /journal?since=N, /journal?latest=true: pages of the journal.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CloudServiceStandIn implements AutoCloseable {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final List<JsonNode> journal = new CopyOnWriteArrayList<>();
    private final List<JsonNode> requests = new CopyOnWriteArrayList<>();
    private final List<String> tokens = new CopyOnWriteArrayList<>();
    private int triggerStatus = 200;
    private String resultStatus = "finished";

    public CloudServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/publish", this::publish);
        server.createContext("/ims/token", this::token);
        server.createContext("/journal", this::journal);
        server.start();
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** The requests the service received, each as the JSON the service read. */
    public List<JsonNode> getRequests() {
        return requests;
    }

    /** The status code the next triggers are answered with. */
    public void setTriggerStatus(int triggerStatus) {
        this.triggerStatus = triggerStatus;
    }

    /** The status the next publishing runs end with in the journal (finished, dita-ot-failed, ...). */
    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    private void publish(HttpExchange exchange) throws IOException {
        JsonNode trigger = MAPPER.readTree(exchange.getRequestBody());
        if (triggerStatus != 200) {
            answer(exchange, triggerStatus, MAPPER.createObjectNode().put("error", "publishing not accepted"));
            return;
        }
        ObjectNode response = MAPPER.createObjectNode().put("activationId", UUID.randomUUID().toString());
        if (!trigger.hasNonNull("requestUri")) {
            requests.add(trigger);
            answer(exchange, 200, response.put("executionId", UUID.randomUUID().toString()));
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!tokens.contains(authorization.replace("Bearer ", ""))) {
            answer(exchange, 401, MAPPER.createObjectNode().put("error", "not signed in"));
            return;
        }
        JsonNode request = MAPPER.readTree(URI.create(trigger.get("requestUri").asText()).toURL());
        requests.add(request);
        JsonNode metadata = request.get("metadata");
        List<String> lines = new ArrayList<>();
        lines.add("Map: " + metadata.path("mapName").asText());
        for (JsonNode file : request.path("files")) {
            try (InputStream in = URI.create(file.get("directDownloadLink").asText()).toURL().openStream();
                 ZipInputStream zip = new ZipInputStream(in)) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    lines.add("File: " + entry.getName());
                }
            }
        }
        String log = "[INFO] Publishing " + request.get("executionId").asText() + "\n[INFO] "
                + String.join("\n[INFO] ", lines) + "\n" + ("finished".equals(resultStatus)
                ? "[INFO] PDF generated\n" : "[ERROR] DITA-OT ended with " + resultStatus + "\n");
        upload(metadata.get("logsUploadDto"), log.getBytes(StandardCharsets.UTF_8));
        if ("finished".equals(resultStatus)) {
            upload(metadata.get("directUploadDto"), pdf(lines));
        }
        ObjectNode data = MAPPER.createObjectNode().put("executionId", request.get("executionId").asText())
                .put("status", resultStatus);
        journal.add(MAPPER.createObjectNode().set("event", MAPPER.createObjectNode().set("data", data)));
        answer(exchange, 200, response);
    }

    private void token(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only the presence of client_id= and client_secret= is checked, with any values, whereas
        // IMS rejects unknown client credentials.
        if (!form.contains("client_id=") || !form.contains("client_secret=")) {
            answer(exchange, 401, MAPPER.createObjectNode().put("error", "invalid_client"));
            return;
        }
        tokens.add(UUID.randomUUID().toString());
        // Tokens issued here never lapse, because the list is never pruned and expires_in is not
        // enforced, while IMS access tokens expire.
        answer(exchange, 200, MAPPER.createObjectNode().put("access_token", tokens.get(tokens.size() - 1))
                .put("token_type", "bearer").put("expires_in", 86399000));
    }

    private void journal(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        int since = query != null && query.startsWith("since=") ? Integer.parseInt(query.substring(6)) : journal.size();
        ObjectNode page = MAPPER.createObjectNode();
        page.putArray("events").addAll(journal.subList(Math.min(since, journal.size()), journal.size()));
        page.put("next", getBaseUrl() + "/journal?since=" + Math.max(since, journal.size()));
        answer(exchange, 200, page);
    }

    private static void upload(JsonNode uploadDto, byte[] content) throws IOException {
        Files.write(Paths.get(URI.create(uploadDto.get("urls").get(0).asText())), content);
    }

    /** A one-page PDF that shows the lines. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 50 780 Td 14 TL");
        for (String line : lines) {
            text.append(" (").append(line.replaceAll("([()\\\\])", "\\\\$1")).append(") '");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
                + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void answer(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
