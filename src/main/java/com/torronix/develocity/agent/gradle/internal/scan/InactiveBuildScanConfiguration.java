package com.torronix.develocity.agent.gradle.internal.scan;

import com.torronix.develocity.agent.gradle.internal.support.ProviderServices;

import javax.inject.Inject;

/**
 * The build scan configuration where the plugin is not active; it is accepted and not used.
 */
public class InactiveBuildScanConfiguration implements BuildScanConfigurationInternal {

    private final ProviderServices providerServices;

    @Inject
    public InactiveBuildScanConfiguration(ProviderServices providerServices) {
        this.providerServices = providerServices;
    }

}
