/* Stand-in for AEM Guides core (com.adobe.fmdita): the context and file name of a publishing run. */
package com.adobe.fmdita.publishworkflow;

import com.adobe.fmdita.output.OutputType;
import com.adobe.fmdita.output.Preset;
import com.adobe.fmdita.output.PresetProperties;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class PubWfUtils {

    /** The stand-in's registry resolves every ${name} of the context, so there is nothing to register. */
    public void registerPatternResolver() {
        // nothing to register
    }

    public Map<String, String> prepareContextInfo(String mapPath, Preset preset, Session session) {
        Map<String, String> context = new HashMap<>();
        context.put("map_filename", FilenameUtils.getBaseName(mapPath));
        context.put("map_parentpath", FilenameUtils.getFullPathNoEndSeparator(mapPath));
        context.put("preset_name", preset.outputName);
        context.put("system_date", LocalDate.now().toString());
        try {
            Node map = session.getNode(mapPath);
            if (map.hasProperty("fmditaTitle")) {
                context.put("map_title", map.getProperty("fmditaTitle").getString());
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException("Map not readable: " + mapPath, e);
        }
        return context;
    }

    /** The preset's file name, or the map's name, with the output type's extension. */
    public String getFinalFileName(String mapPath, Preset preset, Map<OutputType, PresetProperties> presetsMap) {
        String name = StringUtils.isBlank(preset.fileName) ? FilenameUtils.getBaseName(mapPath) : preset.fileName;
        String extension = "." + presetsMap.get(preset.outputType).extension;
        return name.endsWith(extension) ? name : name + extension;
    }
}
