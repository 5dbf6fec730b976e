package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.develocity.agent.gradle.internal.DevelocityConfigurationInternal;
import com.torronix.develocity.agent.gradle.internal.StateAccess;

import javax.inject.Inject;

/**
 * Bridges the buildScan extension of an active root build to its state and configuration.
 */
public class ActiveBuildScanBridge {

    final StateAccess stateAccess;
    final DevelocityConfigurationInternal develocity;

    @Inject
    public ActiveBuildScanBridge(StateAccess stateAccess, DevelocityConfigurationInternal develocity) {
        this.stateAccess = stateAccess;
        this.develocity = develocity;
    }

}
