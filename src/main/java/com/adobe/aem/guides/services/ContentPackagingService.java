/*
 * Packages publishing output for download. The DITA-OT executor's dependency map is extracted into
 * a per-execution disk folder and handed to ContentZipService, which zips it, stores it in the
 * repository and returns a FileDto with a direct link. The DITA-OT and schema folders are zipped
 * as a pair, and ditaval repository paths get direct links with clashing file names made unique.
 * The execution id keys the local folders and the repository temp node, so
 * cleanTempFilesFromDiskAndRepo with the same id deletes that execution's node and its two local
 * folders.
 */
package com.adobe.aem.guides.services;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dto.DirectDownloadLinkDto;
import com.adobe.aem.guides.dto.FileDto;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.ot.DitaOtExecutor;
import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.aem.guides.common.FileType;
import com.google.common.annotations.VisibleForTesting;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Session;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = ContentPackagingService.class,
        property = {
                "service.description=Content Packaging Service",
                "service.vendor=Adobe"
        })
public class ContentPackagingService {

    private static final Logger log = LoggerFactory.getLogger(ContentPackagingService.class);

    @Reference
    private ContentZipService contentZipService;

    @Reference
    private DirectDownloadLinkService downloadLinkService;

    @Reference
    private ClosableResourceFactory closableResourceFactory;

    // The repo node is removed and saved before the disk folders are deleted, all inside one try,
    // so any exception, such as a failed save, is only logged and also skips the disk deletion;
    // the service-user resolver is closed by try-with-resources.
    public void cleanTempFilesFromDiskAndRepo(String executionId) {
        try(ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")){
            ResourceResolver resolver = closableResolver.getResolver();
            Session session = resolver.adaptTo(Session.class);
            String tempNodePath = Constants.PUBLISHING_TEMP_STORAGE + "/" + executionId;
            if (session.nodeExists(tempNodePath)) {
                session.removeItem(tempNodePath);
                session.save();
            }
            FileUtils.deleteDirectory(Paths.get(Constants.LOCAL_PATH,executionId).toFile());
            FileUtils.deleteDirectory(Paths.get(Constants.LOCAL_PATH_ZIP,executionId).toFile());
        }
        catch (Exception e) {
            log.error("Error in cleaning up the local disk or jcr repo",e);
        }
    }

    public List<FileDto> getDitaOtAndSchemaDownloadLink(String ditaOtLocalPath, String executionId, Session session) {
        // The schema folder is derived by text replacement, e.g. ".../ditaot--x" becomes
        // ".../schema-x"; if the path has no "ditaot--", both zips are built from the same folder.
        String schemaLocalPath =  ditaOtLocalPath.replace("ditaot--","schema-");
        FileDto ditaOtFileDto = contentZipService.createAndGetZipDirectDownloadLink(ditaOtLocalPath, executionId,
                session,Constants.DITA_OT_ZIP_NODE_NAME);
        FileDto schemaFileDto = contentZipService.createAndGetZipDirectDownloadLink(schemaLocalPath,executionId,
                session,Constants.SCHEMA_ZIP_NODE_NAME);
        // Order is fixed: the DITA-OT zip first, then the schema zip.
        return Arrays.asList(ditaOtFileDto,schemaFileDto);
    }

    // Every dependency-map entry (file key to version value) goes into one assets zip, not
    // individual links.
    public List<FileDto> getDirectDownloadLinkDetails(DitaOtExecutor ditaOtExecutor, Set<String> images,
                                                      String executionId, ResourceResolver resolver) {

        HashMap<String, String> files = ditaOtExecutor.getDepMap();
       
            return saveFilesOnDiskAndGetZipDownloadLink(ditaOtExecutor, images, executionId, files);
    }

    //  For DITAOT Files
    private List<FileDto> saveFilesOnDiskAndGetZipDownloadLink(DitaOtExecutor ditaOtExecutor, Set<String> images,
                                                               String executionId, HashMap<String, String> files) {
        // One ResourceFactory, taken from the executor's session, is shared by every extraction
        // call.
        ResourceFactory resourceFactory = ResourceFactory.getInstance(ditaOtExecutor.getSession());
        String diskRootPath = Paths.get(Constants.LOCAL_PATH,executionId).toString();
        // Each entry is written under LOCAL_PATH/executionId, flagged as an image when its key is
        // in images, with PDF as the output type.
        files.entrySet().stream()
                .forEach(x -> ditaOtExecutor.extractFileToDisk(x.getKey(), diskRootPath,
                        x.getValue(), images.contains(x.getKey()), OutputType.PDF.toString(), resourceFactory));
        // The zip is named after the folder's last segment, so executionId "abc" gives "abc.zip"
        // in LOCAL_PATH_ZIP/abc, stored under the ASSETS_ZIP_NODE_NAME node.
        FileDto assetsZip = contentZipService.createAndGetZipDirectDownloadLink(diskRootPath,
                executionId, ditaOtExecutor.getSession(),Constants.ASSETS_ZIP_NODE_NAME);
        return Collections.singletonList(assetsZip);
    }

    // Builds one temp-copy link per entry; a failing entry is logged, mapped to null and filtered
    // out, so the list can be shorter than the map, and its order follows HashMap iteration.
    @VisibleForTesting
    List<FileDto> generateIndividualDownloadLinks(DitaOtExecutor ditaOtExecutor, Set<String> images,
        String executionId, ResourceResolver resolver, HashMap<String, String> files) {
        ResourceFactory resourceFactory = ResourceFactory.getInstance(ditaOtExecutor.getSession());
        return files.entrySet()
                .stream()
                .map(x -> {
                    try {
                        // Membership in images decides IMAGE versus DITA for both the link request
                        // and the returned FileDto.
                        FileType fileType = images.contains(x.getKey()) ? FileType.IMAGE : FileType.DITA;
                        DirectDownloadLinkDto linkDto = new DirectDownloadLinkDto().setFilePath(x.getKey())
                                .setVersionPath(x.getValue())
                                .setFileType(fileType)
                                .setExecutionId(executionId)
                                .setDitaOtExecutor(ditaOtExecutor)
                                .setResolver(resolver)
                                .setResourceFactory(resourceFactory);
                        return new FileDto(x.getKey(),downloadLinkService.getDownloadLinkOfTempCopy(linkDto),fileType);
                    } catch (Exception e) {
                        log.warn("Error in generating direct links to file {}",x.getKey(),e);
                        return null;
                    }
                }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    //  For DITAVALS
    public List<FileDto> getDitavalFileLinks(ResourceResolver resolver,String[] ditavalRepoPaths) {
        Session session = resolver.adaptTo(Session.class);
        Set<String> fileNames = new HashSet<>();
        int count = 0;
        List<FileDto> ditavals = new ArrayList<>();

        //If ditaVal is not uploaded
        if (ditavalRepoPaths == null) {
            // A null array gives an empty list instead of an error.
            return ditavals;
        }
        for(String ditaValPath : ditavalRepoPaths) {
            try {
                String fileName = FilenameUtils.getName(ditaValPath);
                //rename files whose name was already used by an earlier ditaval
                if(fileNames.contains(fileName)) {
                    StringBuilder updatedFileName = new StringBuilder("");
                    updatedFileName.append(FilenameUtils.removeExtension(fileName));
                    updatedFileName.append("-"+count++ + ".");
                    updatedFileName.append(FilenameUtils.getExtension(fileName));
                    fileName = updatedFileName.toString();
                }
                // The name is reserved before the existence check, so a path with no node still
                // makes later files with that name get a suffix.
                fileNames.add(fileName);
                // Paths with no node are skipped silently; any other exception is logged without
                // its stack trace and only that file is dropped.
                if(session.nodeExists(ditaValPath)) {
                    String mimeType = downloadLinkService.getMimeType(ditaValPath,resolver);
                    String directUri = downloadLinkService.getDirectUri(session.getNode(ditaValPath), mimeType);
                    ditavals.add(new FileDto(fileName,directUri,FileType.DITAVAL));
                }
            }
            catch (Exception e) {
                log.error("Error in getting direct link for ditaval {}. Skipping this file", ditaValPath);
            }
        }
        return ditavals;
    }
}
