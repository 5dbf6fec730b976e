/*
 * Wraps the connection configuration and marks when its values are frozen. create builds the
 * connection part through Gradle's object factory, and initialize finalizes that part's properties
 * before it sets the flag that isInitialized reports.
 */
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
    /**
     * Volatile, so a thread that reads true also sees the connection values that were finalized
     * before the write.
     */
    private volatile boolean initialized;

    private DevelocityLazyConfiguration(ConnectionLazyConfiguration connection) {
        this.connection = connection;
    }

    /**
     * The headers resolver is passed to the injected constructor of ConnectionLazyConfiguration.
     */
    public static DevelocityLazyConfiguration create(ProviderServices providerServices, DeprecationCollector deprecationCollector, UserSpecifiedHeadersResolver userSpecifiedHeadersResolver) {
        return new DevelocityLazyConfiguration(providerServices.service(ConnectionLazyConfiguration.class, userSpecifiedHeadersResolver));
    }

    public void initialize() {
        // Finalizing comes first, so isInitialized never reports true while the properties can
        // still change.
        connection.finalizeValues();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

}
