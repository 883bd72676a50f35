/*
 * Accepts a multipart POST that saves one uploaded file into the repository through
 * FileSaveService, but only when the publish configuration enables the cloud microservice;
 * otherwise it answers 405. The handler walks the request parameters and takes the file part's
 * name and stream. When it sees any form field, it reads jcrPath and createVersion. It rejects the
 * request with 400 if the name, stream or path is missing. A RuntimeException from the service
 * becomes a 500 with no body, and success returns 200. The bind and unbind methods set and clear
 * the two service references.
 */
package com.adobe.aem.guides.controller;

import com.adobe.aem.guides.services.FileSaveService;
import com.adobe.dxml.common.dto.error.DxmlApiError;
import com.adobe.dxml.common.dto.error.DxmlErrorCodes;
import com.adobe.fmdita.service.PublishWorkflowConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.request.RequestParameter;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SlingServlet(methods = {"POST"}, paths = {"/bin/aem/guides/cloud/publish/file"})
public class FileSaveController extends SlingAllMethodsServlet {

    private static final Logger log = LoggerFactory.getLogger(FileSaveController.class);


    @Reference
    FileSaveService fileSaveService;
    @Reference
    PublishWorkflowConfiguration publishConfiguration;

    @Override
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response) throws IOException {
        if (!publishConfiguration.usePublishMicroService()) {
            log.info("Cloud microservice disabled. Method is not allowed");
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        }
        Map<String, RequestParameter[]> parameters = request.getRequestParameterMap();
        InputStream inputStream = null;
        String jcrPath = null;
        String fileName = null;
        boolean createVersion = false;
        for (Map.Entry<String, RequestParameter[]> pairs : parameters.entrySet()) {
            RequestParameter[] pArr = pairs.getValue();
            // Only the first value of each parameter is examined, and each file part overwrites
            // the previous one, so the last file part iterated supplies both the saved name (its
            // getName value) and the stream.
            RequestParameter param = pArr[0];
            if (!param.isFormField()) {
                fileName = param.getName();
                inputStream = param.getInputStream();
            } else {
                // Both values are read by fixed name whenever any form field is present, so a
                // request carrying only the file part leaves jcrPath null and gets a 400.
                // createVersion is true only for the text "true" in any letter case.
                jcrPath = request.getParameter("jcrPath");
                createVersion = "true".equalsIgnoreCase(request.getParameter("createVersion"));
            }
        }
        if (fileName == null || inputStream == null || jcrPath == null) {
            log.info("Incomplete or invalid request for file save controller");
            DxmlApiError dxmlApiError = new DxmlApiError(DxmlErrorCodes.INVALID_REQUEST_PARAMS,
                    "Required parameters missing in request");
            response.getWriter().write(dxmlApiError.toString());
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return;

        }
        try {
            fileSaveService.saveFile(fileName, inputStream, jcrPath, createVersion);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (RuntimeException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

    }

    protected void bindFileSaveService(FileSaveService fileSaveService) {
        this.fileSaveService = fileSaveService;
    }
    
    // The reference is cleared only when the service being removed is the one currently held, so a
    // replacement that was bound first is kept.
    protected void unbindFileSaveService(FileSaveService service) {
        if (this.fileSaveService == service) {
            this.fileSaveService = null;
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
