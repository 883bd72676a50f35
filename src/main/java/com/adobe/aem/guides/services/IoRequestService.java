/*
 * Serialises a PublishDto to JSON and writes it as request.json in the temp folder named by its
 * execution id, using the fmdita-serviceuser resolver. After saving, it returns a
 * PublishRequestDto with that id and a direct download URI of the file from
 * DirectDownloadLinkService. getDownloadLinkOfTempCopy fills the same temp folder with file copies
 * for the execution.
 */
package com.adobe.aem.guides.services;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dto.PublishDto;
import com.adobe.aem.guides.utils.JsonUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.guides.core.dto.PublishRequestDto;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.Session;

import org.apache.jackrabbit.commons.JcrUtils;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Stores the publishing request in the temp folder of the execution, so that the service downloads it
 * through a direct link instead of receiving it in the trigger call.
 */
@Component(service = IoRequestService.class,
        property = {
                "service.description=Publishing Request Storage Service",
                "service.vendor=Adobe"
        })
public class IoRequestService {

    @Reference
    private JsonUtils jsonUtils;

    @Reference
    private DirectDownloadLinkService downloadLinkService;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    public PublishRequestDto saveRequestToBlob(PublishDto publishDto) throws Exception {
        String executionId = publishDto.getExecutionId();
        byte[] request = jsonUtils.getJson(publishDto).getBytes(StandardCharsets.UTF_8);
        try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
            Session session = closableResolver.getResolver().adaptTo(Session.class);
            Node folder = FileUtils.createRequiredFolders(session, Constants.PUBLISHING_TEMP_FOLDER_NAME + "/" + executionId,
                    session.getNode(Constants.PUBLISHING_TEMP_STORAGE_PARENT));
            // JcrUtils.putFile creates request.json or updates it if present, so a second call for
            // the same execution id replaces the earlier request.
            Node requestFile = JcrUtils.putFile(folder, "request.json", "application/json",
                    new ByteArrayInputStream(request));
            // Saved before the link is made, so the file is persisted before its URI is handed
            // out.
            session.save();
            return new PublishRequestDto()
                    .setExecutionId(executionId)
                    .setRequestUri(downloadLinkService.getDirectUri(requestFile, "application/json"));
        }
    }
}
