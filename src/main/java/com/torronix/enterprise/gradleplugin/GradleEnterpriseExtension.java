package com.torronix.enterprise.gradleplugin;

import com.torronix.obfuscation.Keep;
import com.torronix.scan.plugin.BuildScanExtension;

/**
 * The gradleEnterprise extension, kept for builds written against it.
 */
@Keep
public interface GradleEnterpriseExtension {

    BuildScanExtension getBuildScan();

}
