/*
 * Adapts the services Gradle hands the plugin into a ConfigurationInputTracker, so callers can
 * make untracked reads without depending on Gradle's internal service types.
 */
package com.torronix.scan.plugin.internal.service;

import java.util.function.Supplier;

import org.gradle.internal.enterprise.GradleEnterprisePluginRequiredServices;

public final class ConfigurationInputTrackers {

    private ConfigurationInputTrackers() {
    }

    public static ConfigurationInputTracker from(GradleEnterprisePluginRequiredServices requiredServices) {
        return new ConfigurationInputTracker() {
            @Override
            public <T> T withConfigurationInputTrackingDisabled(Supplier<T> action) {
                // Looks up the unsafe configuration service on every call, runs the supplier there
                // and returns its result unchanged.
                return requiredServices.getUnsafeConfigurationService().withConfigurationInputTrackingDisabled(action);
            }
        };
    }

}
