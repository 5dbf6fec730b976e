package com.torronix.develocity.agent.gradle.internal.support;

import org.gradle.util.GradleVersion;

/**
 * What the running Gradle version offers to the plugin.
 */
public final class GradleFeatures {

    /**
     * Gradle's own test acceleration switch; when on, Gradle handles test acceleration itself.
     */
    public static final String TEST_ACCELERATION_PROPERTY = "org.gradle.internal.test-acceleration";

    private GradleFeatures() {
    }

    /**
     * Gradle 8.0 added the unsafe configuration service to the plugin's required services.
     */
    public static boolean hasRequiredServices() {
        return GradleVersion.current().getBaseVersion().compareTo(GradleVersion.version("8.0")) >= 0;
    }

    public static boolean isTestAccelerationEnabled() {
        return Boolean.getBoolean(TEST_ACCELERATION_PROPERTY);
    }

}
