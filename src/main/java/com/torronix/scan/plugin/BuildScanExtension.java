package com.torronix.scan.plugin;

import com.torronix.obfuscation.Keep;

/**
 * The buildScan extension of the gradleEnterprise DSL.
 */
@Keep
public interface BuildScanExtension {
}
