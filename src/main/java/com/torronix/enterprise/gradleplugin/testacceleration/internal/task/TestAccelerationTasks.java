/*
 * Once the task graph is ready, walks every task in it. For each Test task it records whether
 * acceleration is active, then logs every recorder answer as one lifecycle message.
 */
package com.torronix.enterprise.gradleplugin.testacceleration.internal.task;

import com.torronix.develocity.agent.gradle.internal.StateAccess;
import com.torronix.develocity.agent.gradle.internal.support.GradleExtras;
import com.torronix.scan.plugin.internal.PluginBootstrap;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Task;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.tasks.testing.Test;

/**
 * Decides, for each Test task in the task graph, whether its tests are accelerated, records the
 * decision and reports all of them once.
 */
public final class TestAccelerationTasks {

    private TestAccelerationTasks() {
    }

    public static void configure(Object target, PluginBootstrap.PluginResult pluginResult, boolean supported, Gradle gradle, PluginBootstrap.CallbackRegistry callbackRegistry) {
        // Nothing is registered when either the caller or the plugin result reports no support.
        if (!supported || !pluginResult.isSupported()) {
            return;
        }
        gradle.getTaskGraph().whenReady(graph -> {
            // The state is looked up in the build's extra properties under a name built from the
            // plugin type, and only when the graph is ready.
            StateAccess stateAccess = (StateAccess) GradleExtras.of(gradle).find(pluginResult.type.withSuffix(StateAccess.EXTENSION_NAME));
            StateAccess.TestAccelerationAccess access = stateAccess.getTestAcceleration();
            List<String> report = new ArrayList<>();
            for (Task task : graph.getAllTasks()) {
                if (task instanceof Test) {
                    // Both switches must be on; if acceleration is enabled but not active, the
                    // task is recorded as not active.
                    boolean active = access.isTestAccelerationEnabled() && access.isTestAccelerationActive();
                    report.add(task.getPath() + ": " + access.getTestAccelerationRecorder().record(task.getPath(), active, access.getTestAccelerationSourceName()));
                }
            }
            // With no Test task in the graph, nothing is logged.
            if (!report.isEmpty()) {
                stateAccess.getFeedbackReporter().lifecycle("Test acceleration:\n" + String.join("\n", report));
            }
        });
    }

}
