/*
 * Holds the bridge and a lazy deprecation collector behind the buildScan extension; the bridge is
 * typed as Object, so any bridge instance can be passed.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.scan.plugin.BuildScanExtension;

import javax.inject.Inject;

import org.gradle.api.provider.Provider;

/**
 * The buildScan extension, backed by the active or inactive build scan bridge.
 */
public class BuildScanExtensionAdapter implements BuildScanExtension {

    final Object bridge;
    /**
     * A provider, so the collector is obtained only when it is queried.
     */
    private final Provider<DeprecationCollector> deprecationCollector;

    @Inject
    public BuildScanExtensionAdapter(Object bridge, Provider<DeprecationCollector> deprecationCollector) {
        this.bridge = bridge;
        this.deprecationCollector = deprecationCollector;
    }

}
