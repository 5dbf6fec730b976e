/*
 * Internal subtype of the public build scan configuration, adding no members.
 */
package com.torronix.develocity.agent.gradle.internal.scan;

import com.torronix.develocity.agent.gradle.scan.BuildScanConfiguration;

public interface BuildScanConfigurationInternal extends BuildScanConfiguration {
}
