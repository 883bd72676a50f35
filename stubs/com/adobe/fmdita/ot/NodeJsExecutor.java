/*
 * Stand-in for the native PDF engine part of AEM Guides core (com.adobe.fmdita): it runs no Node.js, but
 * puts the map and every file it references on disk beside a project file (<map>.rhpj) that names the map,
 * the template, the output file (named from the map) and the DITA properties.
 */
package com.adobe.fmdita.ot;

import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.dto.MultipleFilesPayloadDTO;
import com.adobe.fmdita.resolver.Schema2JsonUtil;
import com.adobe.fmdita.uuid.concrete.ResourceFactory;
import com.adobe.guides.core.dto.NodeJsDto;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;

public class NodeJsExecutor {
    private final String mapPath;
    private final HashMap<String, Object> propList;
    private final Session session;

    public NodeJsExecutor(String mapPath, String baselineName, HashMap<String, Object> propList, Session session,
            Preset preset, Schema2JsonUtil schema2Json) {
        this.mapPath = mapPath;
        this.propList = propList;
        this.session = session;
    }

    public NodeJsDto extractFilesAndDependenciesOnDisk(Preset preset, MultipleFilesPayloadDTO payload)
            throws RepositoryException, IOException {
        DitaOtExecutor references = new DitaOtExecutor();
        references.setDitaMapRepoPath(mapPath);
        references.setSession(session);
        Set<String> images = references.calculateAllReferences(preset.outputType);
        Path project = Paths.get(System.getProperty("sling.home", System.getProperty("java.io.tmpdir")),
                "guides", "nodejs", UUID.randomUUID().toString());
        ResourceFactory resourceFactory = ResourceFactory.getInstance(session);
        references.getDepMap().forEach((path, version) -> references.extractFileToDisk(path, project.toString(),
                version, images.contains(path), preset.outputType.toString(), resourceFactory));

        preset.fileName = FilenameUtils.getBaseName(mapPath) + ".pdf";
        String mapFile = mapPath.substring(references.getRepoBasePath().length() + 1);
        Map<String, Object> projectFile = new LinkedHashMap<>();
        projectFile.put("map", mapFile);
        projectFile.put("template", preset.templatePath);
        projectFile.put("output", preset.fileName);
        projectFile.put("properties", propList);
        Path rhpj = project.resolve(FilenameUtils.getBaseName(mapPath) + ".rhpj");
        new ObjectMapper().writerWithDefaultPrettyPrinter().writeValue(rhpj.toFile(), projectFile);
        return new NodeJsDto().setRhpjPath(rhpj.toString()).setMapPath(mapFile)
                .setTemplatePath(preset.templatePath).setOutputFileName(preset.fileName);
    }
}
