package com.torronix.develocity.agent.gradle.internal.scan;

import com.torronix.develocity.agent.gradle.internal.StateAccess;
import com.torronix.develocity.agent.gradle.internal.support.ProviderServices;

import javax.inject.Inject;

/**
 * The build scan configuration of an active root build, backed by the build's state.
 */
public class ActiveBuildScanConfiguration implements BuildScanConfigurationInternal {

    private final StateAccess stateAccess;
    private final ProviderServices providerServices;

    @Inject
    public ActiveBuildScanConfiguration(StateAccess stateAccess, ProviderServices providerServices) {
        this.stateAccess = stateAccess;
        this.providerServices = providerServices;
    }

}
