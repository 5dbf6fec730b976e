/*
 * Implements the extension by forwarding each connection property to the injected
 * ConnectionLazyConfiguration, returning the injected build scan configuration, and passing HTTP
 * headers to the injected UserSpecifiedHeadersResolver. It keeps no values of its own beyond these
 * three collaborators, so every setting made through it is stored in one of them.
 */
package com.torronix.develocity.agent.gradle.internal;

import com.torronix.develocity.agent.gradle.internal.connection.ConnectionLazyConfiguration;
import com.torronix.develocity.agent.gradle.internal.scan.BuildScanConfigurationInternal;
import com.torronix.scan.agent.common.config.UserSpecifiedHeadersResolver;

import java.util.function.Supplier;

import javax.inject.Inject;

import org.gradle.api.provider.Property;

public class DevelocityConfigurationImpl implements DevelocityConfigurationInternal {

    private final ConnectionLazyConfiguration connection;
    private final BuildScanConfigurationInternal buildScan;
    private final UserSpecifiedHeadersResolver userSpecifiedHeadersResolver;

    /**
     * Gradle supplies all three collaborators by injection when the extension object is created;
     * nothing here checks them for null.
     */
    @Inject
    public DevelocityConfigurationImpl(ConnectionLazyConfiguration connection, BuildScanConfigurationInternal buildScan, UserSpecifiedHeadersResolver userSpecifiedHeadersResolver) {
        this.connection = connection;
        this.buildScan = buildScan;
        this.userSpecifiedHeadersResolver = userSpecifiedHeadersResolver;
    }

    /**
     * The getters return whatever Property the connection object returns, so setting a value on it
     * changes the connection configuration directly rather than a copy held here.
     */
    @Override
    public Property<String> getServer() {
        return connection.getServer();
    }

    @Override
    public Property<Boolean> getEdgeDiscovery() {
        return connection.getEdgeDiscovery();
    }

    @Override
    public Property<String> getProjectId() {
        return connection.getProjectId();
    }

    @Override
    public Property<Boolean> getAllowUntrustedServer() {
        return connection.getAllowUntrustedServer();
    }

    @Override
    public Property<String> getAccessKey() {
        return connection.getAccessKey();
    }

    @Override
    public BuildScanConfigurationInternal getBuildScan() {
        return buildScan;
    }

    /**
     * Two overloads: a fixed value, or a Supplier that is passed to the resolver as is, so its
     * value is not read here.
     */
    @Override
    public void addHttpHeader(String name, String value) {
        userSpecifiedHeadersResolver.addHeader(name, value);
    }

    @Override
    public void addHttpHeader(String name, Supplier<String> value) {
        userSpecifiedHeadersResolver.addHeader(name, value);
    }

}
