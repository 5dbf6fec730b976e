package com.torronix.scan.plugin.internal;

import org.gradle.api.Action;
import org.gradle.api.Project;

/**
 * Applies the plugin's project configuration to the project(s) the plugin configures.
 */
public interface ProjectConfigApplicator {

    void apply(Action<? super Project> action);

}
