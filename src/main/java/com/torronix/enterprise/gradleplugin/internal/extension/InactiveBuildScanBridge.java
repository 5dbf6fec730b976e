package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.develocity.agent.gradle.internal.DevelocityConfigurationInternal;

import javax.inject.Inject;

/**
 * Bridges the buildScan extension where the plugin is not active; only the configuration is kept.
 */
public class InactiveBuildScanBridge {

    final DevelocityConfigurationInternal develocity;

    @Inject
    public InactiveBuildScanBridge(DevelocityConfigurationInternal develocity) {
        this.develocity = develocity;
    }

}
