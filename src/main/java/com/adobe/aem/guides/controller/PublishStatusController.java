/*
 * Receives status updates for a publish run as a JSON string in the updateJson POST parameter and
 * stores them in an output history node, only when the cloud microservice is enabled. Gson parses
 * the JSON into ServiceUpdatesDto. The request is rejected with 400 unless it names an output
 * history path and a non-blank cloud status. PublishStatusService then builds the updated history
 * from that path and the update, and saves it; a false save result is reported as a missing node.
 * Responses are JSON-typed and default to 200.
 */
package com.adobe.aem.guides.controller;

import com.adobe.aem.guides.common.Constants;
import com.adobe.aem.guides.dao.OutputHistoryDao;
import com.adobe.aem.guides.dto.ServiceUpdatesDto;
import com.adobe.aem.guides.services.PublishStatusService;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;
import com.google.gson.Gson;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(methods = {"POST"}, paths = {"/bin/aem/guides/cloud/publish/status"})
public class PublishStatusController extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(PublishStatusController.class);
    @Reference
    PublishStatusService service;
    @Reference
    PublishWorkflowConfiguration publishConfiguration;

    @Override
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        if (!publishConfiguration.usePublishMicroService()) {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        String updateJson = request.getParameter("updateJson");
        response.setContentType(Constants.JSON_CONTENT_TYPE);
        // The status starts at 200 and is overwritten only on the error paths below, so a
        // successful update returns 200 with no body.
        response.setStatus(HttpServletResponse.SC_OK);
        ServiceUpdatesDto serviceUpdatesDto = null;
        try {
            // Malformed JSON makes Gson throw, and the exception is logged and swallowed. That
            // leaves the DTO null, so the validation below answers 400. A null or empty updateJson
            // also makes Gson return null and ends the same way.
            serviceUpdatesDto = new Gson().fromJson(updateJson, ServiceUpdatesDto.class);
        } catch (RuntimeException e) {
            log.warn("Error in converting update json to an object");
        }
        // The cloud status is checked both for null and for a blank string form, so a status whose
        // toString is blank is also rejected.
        if (serviceUpdatesDto == null || StringUtils.isBlank(serviceUpdatesDto.getOutputHistoryPath()) || serviceUpdatesDto.getCloudStatus() == null || StringUtils.isBlank(serviceUpdatesDto.getCloudStatus().toString())) {
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                    "Input data is not correct");
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write(dxmlApiError.toString());
            return;

        }
        try {
            log.info("Received status update call for execution Id {}", serviceUpdatesDto.getExecutionId());
            String outputHistoryPath = serviceUpdatesDto.getOutputHistoryPath();
            OutputHistoryDao outputHistory = service.getUpdatedOutputHistory(outputHistoryPath, serviceUpdatesDto);
            // Building the updated history and saving it are separate service calls. A false
            // result from the save is answered with 400 and a path-not-found error rather than a
            // 500.
            boolean result = service.saveOutputHistory(outputHistoryPath, outputHistory);
            if (!result) {
                DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.PATH_NOT_FOUND,
                        "Output history node missing");
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                response.getWriter().write(dxmlApiError.toString());
            }
        } catch (RuntimeException e) {
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.TECHNICAL_ERROR,
                    "Error in updating output history node");
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.getWriter().write(dxmlApiError.toString());
        }
    }

    protected void bindService(PublishStatusService service) {
        this.service = service;
    }

    protected void unbindService(PublishStatusService service) {
        if (this.service == service) {
            this.service = null;
        }
    }

    protected void bindPublishConfiguration(PublishWorkflowConfiguration publishConfiguration) {
        this.publishConfiguration = publishConfiguration;
    }

    protected void unbindPublishConfiguration(PublishWorkflowConfiguration configuration) {
        if (this.publishConfiguration == configuration) {
            this.publishConfiguration = null;
        }
    }
}
