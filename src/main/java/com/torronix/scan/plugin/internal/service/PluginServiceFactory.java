/*
 * Builds the per-build plugin services when Gradle asks for them. It reads the user-home
 * configuration from the Gradle user home with configuration input tracking turned off. It then
 * combines that with the lazy configuration, deprecation collector and header tracker given at
 * construction into a PluginServices. Last, it records on that build whether the plugin was
 * auto-applied and which tool and agent versions run it. The constructor keeps only the values
 * that create reads later.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.develocity.agent.gradle.internal.DevelocityLazyConfiguration;
import com.torronix.enterprise.agent.config.UserHomeConfiguration;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.scan.agent.common.headers.UserSpecifiedHeadersTracker;
import com.torronix.scan.plugin.internal.InputTrackingSupplier;
import com.torronix.scan.plugin.internal.PluginFacade;
import com.torronix.scan.plugin.internal.PluginServices;
import com.torronix.scan.plugin.internal.logging.DeprecationLogger;

import java.io.File;

import org.gradle.api.logging.Logging;
import org.gradle.internal.enterprise.GradleEnterprisePluginBuildState;
import org.gradle.internal.enterprise.GradleEnterprisePluginConfig;
import org.gradle.internal.enterprise.GradleEnterprisePluginRequiredServices;
import org.gradle.internal.enterprise.GradleEnterprisePluginService;
import org.gradle.internal.enterprise.GradleEnterprisePluginServiceFactory;

/**
 * Gradle calls this once the check-in is accepted, to create the plugin's services of the build.
 */
public final class PluginServiceFactory implements GradleEnterprisePluginServiceFactory {

    /**
     * Supplies the tool and agent version strings that create writes into the build data.
     */
    private final BuildAgentToolVersion buildAgentVersion;
    private final PluginFacade facade;
    /**
     * Folder that InputTrackingSupplier reads the user-home configuration from, once per create
     * call.
     */
    private final File gradleUserHome;
    private final DevelocityLazyConfiguration lazyConfiguration;
    private final DeprecationCollector deprecationCollector;
    private final UserSpecifiedHeadersTracker userSpecifiedHeadersTracker;

    public PluginServiceFactory(BuildAgentToolVersion buildAgentVersion, PluginFacade facade, File gradleHome, File gradleUserHome, File userHome, File gradleInstallation, boolean multi, DevelocityLazyConfiguration lazyConfiguration, DeprecationCollector deprecationCollector, UserSpecifiedHeadersTracker userSpecifiedHeadersTracker) {
        this.buildAgentVersion = buildAgentVersion;
        this.facade = facade;
        this.gradleUserHome = gradleUserHome;
        this.lazyConfiguration = lazyConfiguration;
        this.deprecationCollector = deprecationCollector;
        this.userSpecifiedHeadersTracker = userSpecifiedHeadersTracker;
    }

    @Override
    public GradleEnterprisePluginService create(GradleEnterprisePluginConfig config, GradleEnterprisePluginRequiredServices requiredServices, GradleEnterprisePluginBuildState buildState) {
        // The supplier runs inside withConfigurationInputTrackingDisabled, so Gradle does not
        // record the files it reads as inputs of this build's configuration.
        UserHomeConfiguration userHomeConfiguration = ConfigurationInputTrackers.from(requiredServices)
            .withConfigurationInputTrackingDisabled(() -> new InputTrackingSupplier(gradleUserHome, deprecationCollector).get());
        // A new DeprecationLogger is made on each create call, over the logger named by the
        // facade.
        PluginServices services = new PluginServices(lazyConfiguration, deprecationCollector, userHomeConfiguration, userSpecifiedHeadersTracker, new DeprecationLogger(Logging.getLogger(facade.loggerName), false));
        // These writes go through the build object of the services just made, so they must come
        // after construction; autoApplied mirrors whether Gradle applied the plugin automatically.
        services.getBuild().autoApplied = config.isAutoApplied();
        services.getBuild().buildData.put("gradleVersion", buildAgentVersion.toolVersion);
        services.getBuild().buildData.put("agentVersion", buildAgentVersion.agentVersion);
        return services;
    }

}
