/* Stand-in for AEM Guides core (com.adobe.fmdita): how a DITA-OT profile is started. */
package com.adobe.fmdita.profiles;

import java.util.List;
import java.util.Map;

public class DitaOtContext {
    public Map<String, String> envVars;
    public String antScript;
    public String buildXML;
    public String pdfArgs;
    private List<String> libs;

    public List<String> getLibs() {
        return libs;
    }

    public void setLibs(List<String> libs) {
        this.libs = libs;
    }
}
