package com.adobe.aem.guides.dto;

import com.adobe.fmdita.output.Preset;

public class MetadataDto {
    private String commonAncestor;
    private String mapAbsName;
    private String mapName;
    private Preset outputPreset;
    private String outputHistoryPath;
    private String initiator;

    public void setCommonAncestor(String commonAncestor) {
        this.commonAncestor = commonAncestor;
    }

    public void setOutputHistoryPath(String outputHistoryPath) {
        this.outputHistoryPath = outputHistoryPath;
    }

    public void setMapAbsName(String mapAbsName) {
        this.mapAbsName = mapAbsName;
    }

    public void setOutputPreset(Preset outputPreset) {
        this.outputPreset = outputPreset;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }
}
