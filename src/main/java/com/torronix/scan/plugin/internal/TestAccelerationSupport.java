/*
 * Decides whether test acceleration can run for the given plugin and Gradle versions.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;

import org.gradle.util.GradleVersion;

final class TestAccelerationSupport {

    static final GradleVersion MINIMUM_GRADLE_VERSION = GradleVersion.version("7.6");

    private TestAccelerationSupport() {
    }

    /**
     * Supported from Gradle 7.6 on, by a plugin that knows its own version.
     */
    static boolean isSupported(BuildAgentToolVersion version, GradleServices gradleServices) {
        // The agent version must be known and Gradle's base version must be at least 7.6. So
        // "7.6-rc-1" counts as 7.6 and passes, while "7.5.1" fails.
        return version.agentVersion != null
            && GradleVersion.version(version.toolVersion).getBaseVersion().compareTo(MINIMUM_GRADLE_VERSION) >= 0;
    }

}
