/*
 * Carries one status update for an output run: execution id, output history path, cloud status,
 * error text, time taken and generation time. Each field has a plain getter and setter with no
 * checks. Object fields stay null and the two long fields stay 0 until set, so a reader cannot
 * tell an unset time from a real zero.
 */
package com.adobe.aem.guides.dto;

import com.adobe.aem.guides.common.Status;

public class ServiceUpdatesDto {
    private String executionId;
    private String outputHistoryPath;
    private Status cloudStatus;
    private String error;
    /**
     * Primitive long: it reads as 0 until setTimeTakenToGenerate is called.
     */
    private long timeTakenToGenerate;
    private long generatedTime;

    public long getGeneratedTime() {
        return generatedTime;
    }

    public void setGeneratedTime(long generatedTime) {
        this.generatedTime = generatedTime;
    }



    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }

    public String getOutputHistoryPath() {
        return outputHistoryPath;
    }

    public void setOutputHistoryPath(String outputHistoryPath) {
        this.outputHistoryPath = outputHistoryPath;
    }

    public Status getCloudStatus() {
        return cloudStatus;
    }

    public void setCloudStatus(Status cloudStatus) {
        this.cloudStatus = cloudStatus;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public long getTimeTakenToGenerate() {
        return timeTakenToGenerate;
    }

    public void setTimeTakenToGenerate(long timeTakenToGenerate) {
        this.timeTakenToGenerate = timeTakenToGenerate;
    }

}
