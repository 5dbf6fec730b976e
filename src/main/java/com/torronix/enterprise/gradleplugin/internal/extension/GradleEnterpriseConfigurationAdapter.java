/*
 * Keeps the develocity configuration and the buildScan adapter together, both injected; the fields
 * are package-private so classes in this package can read them directly.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.develocity.agent.gradle.internal.DevelocityConfigurationInternal;

import javax.inject.Inject;

/**
 * Joins the develocity configuration and the buildScan extension behind gradleEnterprise.
 */
public class GradleEnterpriseConfigurationAdapter {

    final DevelocityConfigurationInternal develocity;
    final BuildScanExtensionAdapter buildScan;

    @Inject
    public GradleEnterpriseConfigurationAdapter(DevelocityConfigurationInternal develocity, BuildScanExtensionAdapter buildScan) {
        this.develocity = develocity;
        this.buildScan = buildScan;
    }

}
