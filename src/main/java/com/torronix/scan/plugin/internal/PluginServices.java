/*
 * Bundles one build's BuildServices with a deprecation logger and exposes them to Gradle through
 * the check-in plugin service contract. The constructor first stores the user home configuration
 * on the lazy configuration's connection, then builds BuildServices from that same configuration.
 * Gradle receives a build operation listener that ignores every notification. It also receives an
 * end-of-build listener that prints the collected deprecations and then hands the build's failure
 * to BuildServices.buildFinished.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.develocity.agent.common.deprecation.PluginDeprecationCollector;
import com.torronix.develocity.agent.gradle.internal.DevelocityLazyConfiguration;
import com.torronix.develocity.agent.gradle.internal.StateAccess;
import com.torronix.enterprise.agent.config.UserHomeConfiguration;
import com.torronix.scan.agent.common.config.UserSpecifiedHeadersResolver;
import com.torronix.scan.plugin.internal.logging.DeprecationLogger;
import com.torronix.scan.plugin.internal.service.BuildServices;

import org.gradle.internal.enterprise.GradleEnterprisePluginEndOfBuildListener;
import org.gradle.internal.enterprise.GradleEnterprisePluginService;
import org.gradle.internal.operations.notify.BuildOperationFinishedNotification;
import org.gradle.internal.operations.notify.BuildOperationNotificationListener;
import org.gradle.internal.operations.notify.BuildOperationProgressNotification;
import org.gradle.internal.operations.notify.BuildOperationStartedNotification;

/**
 * The plugin's services of one build; Gradle gets them as the plugin service of the check-in.
 */
public final class PluginServices implements StateAccess, GradleEnterprisePluginService {

    private final BuildServices build;
    private final DeprecationLogger deprecationLogger;

    public PluginServices(DevelocityLazyConfiguration lazyConfiguration, DeprecationCollector deprecationCollector, UserHomeConfiguration userHomeConfiguration, UserSpecifiedHeadersResolver userSpecifiedHeaders, DeprecationLogger deprecationLogger) {
        // BuildServices receives the same lazy configuration, so this assignment is visible
        // through the connection it reads as well.
        lazyConfiguration.connection.userHomeConfiguration = userHomeConfiguration;
        this.build = new BuildServices(lazyConfiguration, deprecationCollector, userHomeConfiguration, userSpecifiedHeaders);
        this.deprecationLogger = deprecationLogger;
    }

    @Override
    public BuildServices getBuild() {
        return build;
    }

    @Override
    public BuildOperationNotificationListener getBuildOperationNotificationListener() {
        // A new listener is returned on each call, and all three callbacks are empty, so build
        // operation notifications have no effect.
        return new BuildOperationNotificationListener() {
            @Override
            public void started(BuildOperationStartedNotification notification) {
            }

            @Override
            public void progress(BuildOperationProgressNotification notification) {
            }

            @Override
            public void finished(BuildOperationFinishedNotification notification) {
            }
        };
    }

    /**
     * At the end of the build the collected deprecations are printed once, and the build's data is
     * kept.
     */
    @Override
    public GradleEnterprisePluginEndOfBuildListener getEndOfBuildListener() {
        return result -> {
            // Only a PluginDeprecationCollector is drained and printed; any other collector's
            // warnings are not printed here.
            if (getDeprecationCollector() instanceof PluginDeprecationCollector) {
                deprecationLogger.log(((PluginDeprecationCollector) getDeprecationCollector()).drain());
            }
            // Deprecations are logged before the build data is kept, so a failure while writing
            // that data does not suppress the warnings.
            build.buildFinished(result.getFailure());
        };
    }

}
