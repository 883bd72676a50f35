/* Stand-in for AEM Guides core (com.adobe.fmdita): the output types and their properties. */
package com.adobe.fmdita.output;

import java.util.EnumMap;
import java.util.Map;

public class OutputPresets {
    public Map<OutputType, PresetProperties> getPresetsMap() {
        Map<OutputType, PresetProperties> presets = new EnumMap<>(OutputType.class);
        presets.put(OutputType.PDF, new PresetProperties("pdf"));
        return presets;
    }
}
