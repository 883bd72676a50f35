/* Stand-in for AEM Guides core (com.adobe.fmdita): what an output type produces. */
package com.adobe.fmdita.output;

public class PresetProperties {
    public final String extension;

    public PresetProperties(String extension) {
        this.extension = extension;
    }
}
