package com.adobe.aem.guides.job;

import com.adobe.aem.guides.model.PublishJobModel;
import com.adobe.fmdita.output.OutputJob;
import com.adobe.fmdita.output.OutputJobManager;
import com.adobe.fmdita.output.Preset;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

/**
 * Represents a step in the publishing job flow
 * Each step may point to a next step
 *
 */
public interface PublishJobStep {
    /**
     * Executes the current step.
     * @param publishJobModel data of the publish job
     * @return true if job was successful otherwise false
     */
    boolean execute(PublishJobModel publishJobModel);

    /**
     * Next step that will be executed after this step
     * @return the next step, or null if this is the last step
     */
    PublishJobStep next();

    default void updatePublishDashboardJob(PublishJobModel publishJobModel, Node mapNode,
            Preset outputPreset, OutputJobManager outputJobManager)
            throws RepositoryException {
        String title = mapNode.hasProperty("fmditaTitle") ? mapNode.getProperty("fmditaTitle")
                .getValue().getString() : null;
        OutputJob job = outputJobManager.getJob(publishJobModel.getExecutionId());
        job.setMap(mapNode.getPath());
        job.setMapTitle(title);
        job.setPreset(outputPreset);
        job.setStartTime(publishJobModel.getStartTime());
        job.setInitiator(publishJobModel.getInitiator());
        outputJobManager.updateJobTracker(job);
    }
}
