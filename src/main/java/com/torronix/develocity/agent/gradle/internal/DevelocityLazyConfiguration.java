package com.torronix.develocity.agent.gradle.internal;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.develocity.agent.gradle.internal.connection.ConnectionLazyConfiguration;
import com.torronix.develocity.agent.gradle.internal.support.ProviderServices;
import com.torronix.scan.agent.common.config.UserSpecifiedHeadersResolver;

/**
 * Holds the configuration that the develocity extension fills; it is initialized once all projects
 * are evaluated, after which its values no longer change.
 */
public final class DevelocityLazyConfiguration {

    public final ConnectionLazyConfiguration connection;
    public final DeprecationCollector deprecationCollector;
    private volatile boolean initialized;

    private DevelocityLazyConfiguration(ConnectionLazyConfiguration connection, DeprecationCollector deprecationCollector) {
        this.connection = connection;
        this.deprecationCollector = deprecationCollector;
    }

    public static DevelocityLazyConfiguration create(ProviderServices providerServices, DeprecationCollector deprecationCollector, UserSpecifiedHeadersResolver userSpecifiedHeadersResolver) {
        return new DevelocityLazyConfiguration(new ConnectionLazyConfiguration(providerServices, userSpecifiedHeadersResolver), deprecationCollector);
    }

    public void initialize() {
        connection.finalizeValues();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

}
