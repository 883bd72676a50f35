/*
 * Stand-in for AEM Guides core (com.adobe.fmdita): an output preset of a DITA map, stored at
 * <map>/jcr:content/metadata/namedoutputs/<outputName> with one property per field.
 */
package com.adobe.fmdita.output;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

public class Preset {
    public String id;
    public String cpName;
    public String pdfGenerator;
    public boolean passDITAMapMetadata;
    public boolean generateSplitPDF;
    public boolean generateBreadcrumbs;
    public String splitPDFDirectory;
    public String searchScope;
    public String templatePath;
    public String siteName;
    public boolean useNamedOutputMetadata;
    public String lastPublished;
    public boolean cleanTempFiles;
    public boolean deleteorphanpages;
    public String ditaOtCmdArgs;
    public String ditaValPath;
    public String ditaValType;
    public String[] ditaValPathList;
    public String fileName;
    public boolean useBaseline;
    public boolean performPostPublish;
    public String postPublishWorkflow;
    public String outputExt;
    public String targetPath;
    public String outputTitle;
    public OutputType outputType;
    public String baselineName;
    public boolean enableVersioning;
    public String outputName;
    public String customTransName;
    public boolean generateTOC;
    public String[] metadataList;
    public String outputHistoryPath;

    public String getPresetID() {
        return id;
    }

    public static Node getPresetNode(String mapPath, Session session, String outputName) throws RepositoryException {
        String path = mapPath + "/jcr:content/metadata/namedoutputs/" + outputName;
        return session.nodeExists(path) ? session.getNode(path) : null;
    }

    public static Preset getFromNode(Node node) throws RepositoryException {
        Preset preset = new Preset();
        preset.id = node.getName();
        preset.outputName = node.getName();
        for (Field field : Preset.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) || !node.hasProperty(field.getName())) {
                continue;
            }
            Property property = node.getProperty(field.getName());
            try {
                field.set(preset, convert(property, field.getType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return preset;
    }

    private static Object convert(Property property, Class<?> type) throws RepositoryException {
        if (type == String[].class) {
            Value[] values = property.isMultiple() ? property.getValues() : new Value[] {property.getValue()};
            String[] strings = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                strings[i] = values[i].getString();
            }
            return strings;
        }
        if (type == boolean.class) {
            return property.getBoolean();
        }
        if (type == OutputType.class) {
            return OutputType.valueOf(property.getString().toUpperCase());
        }
        return property.getString();
    }
}
