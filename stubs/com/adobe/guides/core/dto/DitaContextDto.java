/* Stand-in for AEM Guides core (com.adobe.guides.core): how the service starts DITA-OT. */
package com.adobe.guides.core.dto;

import java.util.List;
import java.util.Map;

public class DitaContextDto {
    private Map<String, String> envVars;
    private String antScript;
    private String buildXML;
    private List<String> libs;

    public DitaContextDto setEnvVars(Map<String, String> envVars) {
        this.envVars = envVars;
        return this;
    }

    public DitaContextDto setAntScript(String antScript) {
        this.antScript = antScript;
        return this;
    }

    public DitaContextDto setBuildXML(String buildXML) {
        this.buildXML = buildXML;
        return this;
    }

    public DitaContextDto setLibs(List<String> libs) {
        this.libs = libs;
        return this;
    }
}
