package com.torronix.scan.plugin.internal;

import org.gradle.api.GradleException;
import org.gradle.util.GradleVersion;

final class PluginPreconditions {

    /**
     * The plugin talks to Gradle through the plugin check-in contract, which older Gradle
     * versions do not have.
     */
    static final GradleVersion MINIMUM_GRADLE_VERSION = GradleVersion.version("6.0");

    private PluginPreconditions() {
    }

    static void check() {
        if (GradleVersion.current().compareTo(MINIMUM_GRADLE_VERSION) < 0) {
            throw new GradleException("This plugin requires " + MINIMUM_GRADLE_VERSION + " or later, but is running on " + GradleVersion.current());
        }
    }

}
