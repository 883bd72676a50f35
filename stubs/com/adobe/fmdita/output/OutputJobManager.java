/*
 * Stand-in for AEM Guides core (com.adobe.fmdita): the job tracker of the publish dashboard, holding
 * each tracked job by id and the job that runs on the current thread.
 */
package com.adobe.fmdita.output;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OutputJobManager {
    private final Map<String, OutputJob> tracker = new ConcurrentHashMap<>();
    private final ThreadLocal<OutputJob> currentJob = new ThreadLocal<>();

    public OutputJob createNewOutputJob(String id, String mapPath) {
        OutputJob job = new OutputJob(id, mapPath);
        tracker.put(id, job);
        currentJob.set(job);
        return job;
    }

    public OutputJob getJob(String id) {
        return tracker.get(id);
    }

    public void updateJobTracker(OutputJob job) {
        tracker.put(job.getId(), job);
    }

    public OutputJob getCurrentJob() {
        return currentJob.get();
    }

    public void resetCurrentJob() {
        currentJob.remove();
    }
}
