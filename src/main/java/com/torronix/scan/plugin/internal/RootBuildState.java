package com.torronix.scan.plugin.internal;

import com.torronix.develocity.agent.gradle.internal.StateAccess;
import com.torronix.develocity.agent.gradle.internal.support.GradleExtras;

import org.gradle.api.Task;
import org.gradle.api.invocation.Gradle;

/**
 * Finds the state access that the plugin registered on the root build of a build tree.
 */
public final class RootBuildState {

    private final Gradle root;
    private final PluginBootstrap.ApplicationType type;

    private RootBuildState(Gradle root, PluginBootstrap.ApplicationType type) {
        this.root = root;
        this.type = type;
    }

    public static RootBuildState of(Gradle gradle, PluginBootstrap.ApplicationType type) {
        Gradle root = gradle;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return new RootBuildState(root, type);
    }

    /**
     * The state access of the application that registered the given task.
     */
    public static StateAccess of(Task task) {
        PluginBootstrap.ApplicationType secondary = PluginBootstrap.ApplicationType.SECOND_OF_MULTI;
        return of(task.getProject().getGradle(), task.getName().endsWith(secondary.withSuffix("")) ? secondary : PluginBootstrap.ApplicationType.FIRST_OF_FIRST).lookupStateAccess();
    }

    public StateAccess lookupStateAccess() {
        return (StateAccess) GradleExtras.of(root).find(type.withSuffix(StateAccess.EXTENSION_NAME));
    }

}
