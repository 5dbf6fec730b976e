/*
 * Implements the gradleEnterprise extension by handing out the buildScan adapter held by the
 * configuration adapter, with the deprecation collector provider kept alongside.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.scan.plugin.BuildScanExtension;

import javax.inject.Inject;

import org.gradle.api.provider.Provider;

/**
 * The gradleEnterprise extension, backed by the develocity configuration through its adapter.
 */
public class DefaultGradleEnterpriseExtension implements GradleEnterpriseExtensionInternal {

    private final GradleEnterpriseConfigurationAdapter adapter;
    private final Provider<DeprecationCollector> deprecationCollector;

    @Inject
    public DefaultGradleEnterpriseExtension(GradleEnterpriseConfigurationAdapter adapter, Provider<DeprecationCollector> deprecationCollector) {
        this.adapter = adapter;
        this.deprecationCollector = deprecationCollector;
    }

    @Override
    public BuildScanExtension getBuildScan() {
        // Returns the same adapter instance on every call.
        return adapter.buildScan;
    }

}
