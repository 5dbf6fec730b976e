package com.torronix.scan.plugin.internal;

import org.gradle.api.Action;
import org.gradle.api.Project;

/**
 * Applies an action to every project the plugin reaches.
 */
public interface AllProjectsApplicator {

    void allProjects(Action<? super Project> action);

}
