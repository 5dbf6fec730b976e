/*
 * Holds the connection properties that Gradle instantiates and injects, and turns them into
 * connection settings for each purpose. finalizeValues freezes all five properties.
 * asConnectionSettings fixes the server and the access key at the moment it is called. forPurpose
 * reads the project ID, the trust and edge flags and the resolved headers each time it is called.
 */
package com.torronix.develocity.agent.gradle.internal.connection;

import com.torronix.enterprise.agent.config.UserHomeConfiguration;
import com.torronix.scan.agent.common.config.ServiceConnectionSettings;
import com.torronix.scan.agent.common.config.UserSpecifiedHeadersResolver;
import com.torronix.scan.plugin.internal.settings.server.connection.ConnectionPurpose;

import javax.inject.Inject;

import org.gradle.api.provider.Property;

/**
 * The connection properties of the develocity extension, read when a connection is made.
 */
public abstract class ConnectionLazyConfiguration {

    private final UserSpecifiedHeadersResolver userSpecifiedHeadersResolver;

    /**
     * Set once the user home configuration is read; its access key is used when none is set.
     */
    public volatile UserHomeConfiguration userHomeConfiguration;

    @Inject
    public ConnectionLazyConfiguration(UserSpecifiedHeadersResolver userSpecifiedHeadersResolver) {
        this.userSpecifiedHeadersResolver = userSpecifiedHeadersResolver;
    }

    public abstract Property<String> getServer();

    public abstract Property<Boolean> getEdgeDiscovery();

    public abstract Property<String> getProjectId();

    public abstract Property<Boolean> getAllowUntrustedServer();

    public abstract Property<String> getAccessKey();

    /**
     * After this, Gradle rejects further changes to any of the five properties, so values read
     * later stay stable.
     */
    public void finalizeValues() {
        getServer().finalizeValue();
        getEdgeDiscovery().finalizeValue();
        getProjectId().finalizeValue();
        getAllowUntrustedServer().finalizeValue();
        getAccessKey().finalizeValue();
    }

    public ConnectionSettings asConnectionSettings() {
        return new ConnectionSettings();
    }

    /**
     * The values of the properties as they are now.
     */
    public final class ConnectionSettings {

        /**
         * Field initializers run in order, so server is set before accessKey uses it.
         */
        private final String server = getServer().getOrNull();
        private final String accessKey = getAccessKey().isPresent() || userHomeConfiguration == null ? getAccessKey().getOrNull() : userHomeConfiguration.accessKey(server);

        private ConnectionSettings() {
        }

        /**
         * Unlike server and accessKey, these values and the headers are read again on every call,
         * and unset booleans default to false.
         */
        public ServiceConnectionSettings forPurpose(ConnectionPurpose purpose) {
            return new ServiceConnectionSettings(
                purpose,
                server,
                getProjectId().getOrNull(),
                accessKey,
                getAllowUntrustedServer().getOrElse(false),
                getEdgeDiscovery().getOrElse(false),
                userSpecifiedHeadersResolver.resolve().getHeaders()
            );
        }

    }

}
