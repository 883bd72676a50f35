/* Stand-in for AEM Guides core (com.adobe.guides.core): the native PDF project put on disk. */
package com.adobe.guides.core.dto;

public class NodeJsDto {
    private String rhpjPath;
    private String mapPath;
    private String templatePath;
    private String outputFileName;

    public String getRhpjPath() {
        return rhpjPath;
    }

    public NodeJsDto setRhpjPath(String rhpjPath) {
        this.rhpjPath = rhpjPath;
        return this;
    }

    public NodeJsDto setMapPath(String mapPath) {
        this.mapPath = mapPath;
        return this;
    }

    public NodeJsDto setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
        return this;
    }

    public NodeJsDto setOutputFileName(String outputFileName) {
        this.outputFileName = outputFileName;
        return this;
    }
}
