/*
 * Checks the plugin in with Gradle's check-in service and turns the outcome into a
 * BootstrapResult. A non-null unsupported message means Gradle refused the plugin, and the result
 * then carries only that message. Otherwise the returned service reference is wrapped, and its
 * build services get a supplier for the root project.
 */
package com.torronix.scan.plugin.internal.bootstrap;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.scan.plugin.internal.GradleServices;
import com.torronix.scan.plugin.internal.service.PluginServiceFactory;
import com.torronix.scan.plugin.internal.service.PluginServiceRef;

import org.gradle.api.invocation.Gradle;
import org.gradle.internal.enterprise.GradleEnterprisePluginCheckInResult;
import org.gradle.internal.enterprise.GradleEnterprisePluginCheckInService;

/**
 * Checks the plugin in with Gradle, which either refuses it or creates its services through the
 * factory.
 */
public final class RootBootstrapper {

    private RootBootstrapper() {
    }

    public static BootstrapResult bootstrap(Gradle gradle, GradleServices gradleServices, String toolVersion, String agentVersion, PluginServiceFactory pluginServiceFactory, DeprecationCollector deprecationCollector) {
        // Gradle receives the agent version through a supplier, together with the factory that
        // creates the plugin's services.
        GradleEnterprisePluginCheckInResult result = gradleServices.get(GradleEnterprisePluginCheckInService.class)
            .checkIn(() -> agentVersion, pluginServiceFactory);
        if (result.getUnsupportedMessage() != null) {
            return new BootstrapResult(result.getUnsupportedMessage(), null);
        }
        PluginServiceRef services = new PluginServiceRef(result.getPluginServiceRef());
        // Before this assignment the supplier returns null. The method reference looks the root
        // project up on each get call rather than now.
        services.get().getBuild().rootProject = gradle::getRootProject;
        return new BootstrapResult(null, services);
    }

}
