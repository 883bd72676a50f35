/*
 * Mutable record of one output generation run: its name, setting, status, initiator, type,
 * timings, failure flags, activation id, path, canceller and title. Every field starts as null and
 * each setter stores its argument without checks, so callers decide which fields get filled. Only
 * setOutputTitle returns the object for chaining; the other setters return void.
 */
package com.adobe.aem.guides.dao;

import com.adobe.aem.guides.common.Status;

public class OutputHistoryDao {

    private String outputName;
    private String outputSetting;
    /**
     * Kept as free text, while cloudStatus below uses the Status type, so the two are set
     * separately and nothing here keeps them in step.
     */
    private String outputStatus;
    private Status cloudStatus;
    private String initiator;
    private String outputType;
    /**
     * Flags and timings use wrapper types, so an unset value is null rather than false or zero.
     */
    private Boolean ditaotFailure;
    private String ditaOtLogFile;
    private Long generatedIn;
    private Long queueTime;
    private Long executionTime;
    private Long generatedTime;
    private Boolean errorsExist;
    private String activationId;
    private String outputPath;
    private String cancelledBy;
    private String outputTitle;

    public Status getCloudStatus() {
        return cloudStatus;
    }

    public void setCloudStatus(Status cloudStatus) {
        this.cloudStatus = cloudStatus;
    }

    public String getOutputStatus() {
        return outputStatus;
    }

    public void setOutputStatus(String outputStatus) {
        this.outputStatus = outputStatus;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public String getOutputSetting() {
        return outputSetting;
    }

    public void setOutputSetting(String outputSetting) {
        this.outputSetting = outputSetting;
    }

    public String getInitiator() {
        return initiator;
    }

    public void setInitiator(String initiator) {
        this.initiator = initiator;
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    /**
     * Returns the Boolean as stored. A caller that unboxes it, as in if (dao.isDitaotFailure()),
     * gets a NullPointerException while the value is unset.
     */
    public Boolean isDitaotFailure() {
        return ditaotFailure;
    }

    public void setDitaotFailure(Boolean ditaotFailure) {
        this.ditaotFailure = ditaotFailure;
    }

    public String getDitaOtLogFile() {
        return ditaOtLogFile;
    }

    public void setDitaOtLogFile(String ditaOtLogFile) {
        this.ditaOtLogFile = ditaOtLogFile;
    }

    public Long getGeneratedIn() {
        return generatedIn;
    }

    public void setGeneratedIn(Long generatedIn) {
        this.generatedIn = generatedIn;
    }

    public Long getQueueTime() {
        return queueTime;
    }

    public void setQueueTime(Long queueTime) {
        this.queueTime = queueTime;
    }

    public Long getExecutionTime() {
        return executionTime;
    }

    public void setExecutionTime(Long executionTime) {
        this.executionTime = executionTime;
    }

    public Long getGeneratedTime() {
        return generatedTime;
    }

    public void setGeneratedTime(Long generatedTime) {
        this.generatedTime = generatedTime;
    }

    /**
     * Same null rule as isDitaotFailure: an unset value is null, not false.
     */
    public Boolean isErrorsExist() {
        return errorsExist;
    }

    public void setErrorsExist(Boolean errorsExist) {
        this.errorsExist = errorsExist;
    }

    public String getActivationId() {
        return activationId;
    }

    public void setActivationId(String activationId) {
        this.activationId = activationId;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getCancelledBy() {
        return cancelledBy;
    }

    public void setCancelledBy(String cancelledBy) {
        this.cancelledBy = cancelledBy;
    }

    public String getOutputTitle() {
        return outputTitle;
    }

    /**
     * Returns this so the title can be chained with another call on the object, unlike the void
     * setters above.
     */
    public OutputHistoryDao setOutputTitle(String outputTitle) {
        this.outputTitle = outputTitle;
        return this;
    }
}
