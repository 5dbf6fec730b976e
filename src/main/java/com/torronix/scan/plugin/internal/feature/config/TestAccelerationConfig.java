/*
 * Holds a build's test acceleration settings: the server endpoint, its source, a key and a cached
 * flag, all fixed at construction. Endpoint and source are null when unset.
 */
package com.torronix.scan.plugin.internal.feature.config;

import com.torronix.scan.agent.common.config.TestAccelerationEndpoint;
import com.torronix.scan.agent.common.config.TestAccelerationSource;

/**
 * The test acceleration server of the build; endpoint and source are null when none is set.
 */
public final class TestAccelerationConfig {

    private final TestAccelerationEndpoint endpoint;
    private final TestAccelerationSource source;
    /**
     * May be null when no key property is set.
     */
    private final String key;
    /**
     * False unless the cached property parses as true.
     */
    private final boolean cached;

    public TestAccelerationConfig(TestAccelerationEndpoint endpoint, TestAccelerationSource source, String key, boolean cached) {
        this.endpoint = endpoint;
        this.source = source;
        this.key = key;
        this.cached = cached;
    }

    public TestAccelerationEndpoint getEndpoint() {
        return endpoint;
    }

    public TestAccelerationSource getSource() {
        return source;
    }

    public String getKey() {
        return key;
    }

    public boolean isCached() {
        return cached;
    }

}
