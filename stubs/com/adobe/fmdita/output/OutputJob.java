/* Stand-in for AEM Guides core (com.adobe.fmdita): a publishing job as the publish dashboard tracks it. */
package com.adobe.fmdita.output;

public class OutputJob {
    private final String id;
    private String map;
    private String mapTitle;
    private Preset preset;
    private long startTime;
    private String initiator;
    private boolean cancelled;
    private boolean cancellationRequested;
    private String cancelledBy;
    private boolean failed;
    private boolean done;

    public OutputJob(String id, String map) {
        this.id = id;
        this.map = map;
    }

    public String getId() {
        return id;
    }

    public void setMap(String map) {
        this.map = map;
    }

    public void setMapTitle(String mapTitle) {
        this.mapTitle = mapTitle;
    }

    public void setPreset(Preset preset) {
        this.preset = preset;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public void setCancelled() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void requestCancellation(String user) {
        this.cancellationRequested = true;
        this.cancelledBy = user;
    }

    public boolean isCancellationRequested() {
        return cancellationRequested;
    }

    public String getCancelledBy() {
        return cancelledBy;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String toString() {
        return "OutputJob{id=" + id + ", map=" + map + ", title=" + mapTitle + ", initiator=" + initiator
                + ", start=" + startTime + ", cancelled=" + cancelled + ", failed=" + failed + ", done=" + done + "}";
    }
}
