/*
 * Stand-in for AEM Guides core (com.adobe.fmdita): turns a publishing log into an HTML page, stored as
 * <html folder><log path>.html, with warnings and errors marked.
 */
package com.adobe.fmdita.rest.output;

import com.adobe.fmdita.assets.AssetManagerFacade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.jackrabbit.JcrConstants;
import org.apache.jackrabbit.commons.JcrUtils;

public class LogToHtml {
    private final String htmlPath;

    public LogToHtml(String logPath, String htmlFolder, Session session) {
        this.htmlPath = htmlFolder + logPath + ".html";
    }

    public void saveHtmlString(Node logContentNode, Session session) throws RepositoryException, IOException {
        String log;
        try (InputStream in = AssetManagerFacade.getDataNode(logContentNode.getParent())
                .getProperty(JcrConstants.JCR_DATA).getBinary().getStream()) {
            log = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        StringBuilder html = new StringBuilder("<html><body><pre>\n");
        for (String line : log.split("\\R")) {
            String escaped = StringEscapeUtils.escapeHtml(line);
            boolean marked = line.contains("ERROR") || line.contains("WARN");
            html.append(marked ? "<span class=\"error\">" + escaped + "</span>" : escaped).append('\n');
        }
        html.append("</pre></body></html>\n");
        JcrUtils.putFile(JcrUtils.getOrCreateByPath(htmlPath.substring(0, htmlPath.lastIndexOf('/')),
                JcrConstants.NT_UNSTRUCTURED, session), htmlPath.substring(htmlPath.lastIndexOf('/') + 1), "text/html",
                new ByteArrayInputStream(html.toString().getBytes(StandardCharsets.UTF_8)));
        session.save();
    }
}
