package com.torronix.develocity.agent.gradle.internal.connection;

import com.torronix.develocity.agent.gradle.internal.support.ProviderServices;
import com.torronix.enterprise.agent.config.UserHomeConfiguration;
import com.torronix.scan.agent.common.config.ServiceConnectionSettings;
import com.torronix.scan.agent.common.config.UserSpecifiedHeadersResolver;
import com.torronix.scan.plugin.internal.settings.server.connection.ConnectionPurpose;

import org.gradle.api.provider.Property;

/**
 * The connection properties of the develocity extension, read when a connection is made.
 */
public final class ConnectionLazyConfiguration {

    private final Property<String> server;
    private final Property<Boolean> edgeDiscovery;
    private final Property<String> projectId;
    private final Property<Boolean> allowUntrustedServer;
    private final Property<String> accessKey;
    private final UserSpecifiedHeadersResolver userSpecifiedHeadersResolver;

    /**
     * Set once the user home configuration is read; its access key is used when none is set.
     */
    public volatile UserHomeConfiguration userHomeConfiguration;

    public ConnectionLazyConfiguration(ProviderServices providerServices, UserSpecifiedHeadersResolver userSpecifiedHeadersResolver) {
        this.server = providerServices.property(String.class);
        this.edgeDiscovery = providerServices.property(Boolean.class);
        this.projectId = providerServices.property(String.class);
        this.allowUntrustedServer = providerServices.property(Boolean.class);
        this.accessKey = providerServices.property(String.class);
        this.userSpecifiedHeadersResolver = userSpecifiedHeadersResolver;
    }

    public Property<String> getServer() {
        return server;
    }

    public Property<Boolean> getEdgeDiscovery() {
        return edgeDiscovery;
    }

    public Property<String> getProjectId() {
        return projectId;
    }

    public Property<Boolean> getAllowUntrustedServer() {
        return allowUntrustedServer;
    }

    public Property<String> getAccessKey() {
        return accessKey;
    }

    public UserSpecifiedHeadersResolver getUserSpecifiedHeadersResolver() {
        return userSpecifiedHeadersResolver;
    }

    public void finalizeValues() {
        server.finalizeValue();
        edgeDiscovery.finalizeValue();
        projectId.finalizeValue();
        allowUntrustedServer.finalizeValue();
        accessKey.finalizeValue();
    }

    public ConnectionSettings asConnectionSettings() {
        return new ConnectionSettings();
    }

    /**
     * The values of the properties as they are now.
     */
    public final class ConnectionSettings {

        private final String serverUrl = server.getOrNull();
        private final String key = accessKey.isPresent() || userHomeConfiguration == null ? accessKey.getOrNull() : userHomeConfiguration.accessKey(serverUrl);

        private ConnectionSettings() {
        }

        public ServiceConnectionSettings forPurpose(ConnectionPurpose purpose) {
            return new ServiceConnectionSettings(
                purpose,
                serverUrl,
                projectId.getOrNull(),
                key,
                allowUntrustedServer.getOrElse(false),
                edgeDiscovery.getOrElse(false),
                userSpecifiedHeadersResolver.resolve().getHeaders()
            );
        }

    }

}
