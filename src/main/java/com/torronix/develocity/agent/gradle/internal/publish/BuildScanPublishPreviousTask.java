/*
 * Task that asks the root build's previous-build handler to publish and logs the URL it returns at
 * lifecycle level.
 */
package com.torronix.develocity.agent.gradle.internal.publish;

import com.torronix.scan.plugin.internal.RootBuildState;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

public abstract class BuildScanPublishPreviousTask extends DefaultTask {

    @TaskAction
    public void publish() {
        String url = RootBuildState.of(this).getPreviousBuildHandler().publish();
        getLogger().lifecycle("Published the previous build: {}", url);
    }

}
