package com.torronix.scan.plugin.internal.multi;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.scan.plugin.internal.GradleServices;
import com.torronix.scan.plugin.internal.bootstrap.BootstrapResult;
import com.torronix.scan.plugin.internal.bootstrap.RootBootstrapper;
import com.torronix.scan.plugin.internal.service.PluginServiceFactory;

import org.gradle.api.plugins.ExtensionContainer;

/**
 * When the plugin is applied twice to one target, the first application checks in with Gradle and
 * leaves the result on the target, where the second finds it.
 */
public final class MultiBootstrapper {

    static final String BOOTSTRAP_RESULT = "develocityBootstrapResult";

    private MultiBootstrapper() {
    }

    public static BootstrapResult bootstrap(BuildAgentToolVersion buildAgentVersion, GradleServices gradleServices, ExtensionContainer extensions, boolean first, PluginServiceFactory pluginServiceFactory, DeprecationCollector deprecationCollector) {
        if (!first) {
            return (BootstrapResult) extensions.getExtraProperties().get(BOOTSTRAP_RESULT);
        }
        BootstrapResult result = RootBootstrapper.bootstrap(gradleServices.gradle, gradleServices, buildAgentVersion.toolVersion, buildAgentVersion.agentVersion, pluginServiceFactory, deprecationCollector);
        extensions.getExtraProperties().set(BOOTSTRAP_RESULT, result);
        return result;
    }

}
