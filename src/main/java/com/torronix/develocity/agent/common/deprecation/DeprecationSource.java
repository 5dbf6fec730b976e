/*
 * Names where a deprecation warning came from; the Gradle plugin is its one source.
 */
package com.torronix.develocity.agent.common.deprecation;

public enum DeprecationSource {
    GRADLE_PLUGIN
}
