/*
 * Zips a disk folder into LOCAL_PATH_ZIP/executionId, stores the zip as an nt:file node under the
 * execution's publishing temp node, and returns a FileDto with a direct link from
 * DirectDownloadLinkService. ZipFileUtils is created in the activation method, so zipping needs
 * the component activated first. Disk and repository failures surface as GuidesException.
 */
package com.adobe.aem.guides.services;

import com.adobe.aem.guides.constants.Constants;
import com.adobe.aem.guides.dto.FileDto;
import com.adobe.fmdita.common.FileUtils;
import com.adobe.fmdita.exception.GuidesException;
import com.adobe.aem.guides.common.FileType;
import com.adobe.guides.core.utils.ZipFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.jackrabbit.JcrConstants;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(service = ContentZipService.class,
        property = {
                "service.description=Content Zipping Service",
                "service.vendor=Adobe"
        })
public class ContentZipService {
    private static final Logger log = LoggerFactory.getLogger(ContentZipService.class);

    @Reference
    private DirectDownloadLinkService downloadLinkService;

    // Null until setup runs on activation.
    private ZipFileUtils zipFileUtils;

    @Activate
    void setup() {
        zipFileUtils = new ZipFileUtils();
    }
    //  Zip a folder from disk into the zip folder of the execution and return a direct download link to it
    public FileDto createAndGetZipDirectDownloadLink(String folderPath, String executionId, Session session,
                                                     String nodeName) {
        try {
            // Both base folders must exist before createDirectory below, which makes only the last
            // level of the execution folder.
            createLocalDirectoriesIfMissing();
            // For "/tmp/x/ditaot--1" the zip is "ditaot--1.zip".
            String zipName = FilenameUtils.getName(folderPath) + ".zip";
            Path zipFolder = Paths.get(Constants.LOCAL_PATH_ZIP, executionId);
            if(!Files.isDirectory(zipFolder)) {
                Files.createDirectory(zipFolder);
            }
            Path zipPath = Paths.get(Constants.LOCAL_PATH_ZIP, executionId, zipName);
            zipFileUtils.zipDiskFolder(folderPath, zipPath.toString());
            log.info("{} File has been injected to repo", folderPath);
            //Inject the zip into the repo and generate the link of that zip
            return injectZipToRepo(session, zipPath.toString(),executionId,zipName, nodeName);
        } catch (IOException e) {
            throw new GuidesException("Error in generating download link for assets",e);
        }
    }

    private FileDto injectZipToRepo(Session session, String localZipPath, String executionId, String zipFileName,
                                    String nodeName) {
        try (InputStream is = new FileInputStream(localZipPath)){
            String tempLocation = Constants.PUBLISHING_TEMP_FOLDER_NAME + "/" + executionId;
            // The getNode on the next line expects the execution node under
            // PUBLISHING_TEMP_STORAGE to exist once this call returns.
            FileUtils.createRequiredFolders(session, tempLocation,
                    session.getNode(Constants.PUBLISHING_TEMP_STORAGE_PARENT));
            Node location = session.getNode(Constants.PUBLISHING_TEMP_STORAGE + "/" + executionId);
            Node tempFile = location.addNode(nodeName,JcrConstants.NT_FILE);
            // An nt:file node needs a jcr:content child of type nt:resource holding the binary in
            // jcr:data.
            Node jcrNode = tempFile.addNode(JcrConstants.JCR_CONTENT, JcrConstants.NT_RESOURCE);
            Binary binary = session.getValueFactory().createBinary(is);
            jcrNode.setProperty(JcrConstants.JCR_DATA, binary);
            session.save();
            // The binary is disposed only after save has persisted it; the input stream is closed
            // by try-with-resources.
            binary.dispose();
            // The link is made after save, so it points at a persisted node.
            String directUri = downloadLinkService.getDirectUri(tempFile,Constants.MIME_TYPE_ZIP);
            return new FileDto(zipFileName, directUri, FileType.ZIP);
        } catch (IOException | RepositoryException | URISyntaxException e) {
            throw new GuidesException("Error in adding zip to repo",e);
        }
    }

    private void createLocalDirectoriesIfMissing() throws IOException {
        Path [] paths = {Paths.get(Constants.LOCAL_PATH), Paths.get(Constants.LOCAL_PATH_ZIP)};
        for(Path path : paths) {
            if(!Files.isDirectory(path)) {
                // isDirectory is checked first, so an existing folder is not an error; a false
                // result from mkdirs for a missing folder raises IOException.
                boolean mkdirs = new File(path.toString()).mkdirs();
                if(!mkdirs){
                    throw new IOException("Error in creating temp folders");
                }
            }
        }
    }
}
