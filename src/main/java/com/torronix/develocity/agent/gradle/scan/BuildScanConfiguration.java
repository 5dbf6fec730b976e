package com.torronix.develocity.agent.gradle.scan;

import com.torronix.obfuscation.Keep;

/**
 * The build scan part of the develocity extension.
 */
@Keep
public interface BuildScanConfiguration {
}
