/*
 * Builds Gradle's remote cache service on top of the root build's cache client. The factory looks
 * up the root build's cache settings and client, describes the cache to Gradle and returns a
 * service whose load and store send entry bytes over HTTP. The base URL is the server, or with
 * edge discovery the edge from the check-in result. It is resolved on the first load or store and
 * then reused.
 */
package com.torronix.develocity.agent.gradle.internal.buildcache;

import com.torronix.develocity.agent.gradle.buildcache.DevelocityBuildCache;
import com.torronix.develocity.agent.gradle.internal.BuildAgentCheckInStateAccess;
import com.torronix.develocity.agent.gradle.internal.StateAccess;
import com.torronix.enterprise.agent.buildcache.BuildCacheClient;
import com.torronix.scan.agent.common.config.ServiceConnectionSettings;
import com.torronix.scan.plugin.internal.PluginBootstrap;
import com.torronix.scan.plugin.internal.RootBuildState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.inject.Inject;

import org.gradle.api.invocation.Gradle;
import org.gradle.caching.BuildCacheEntryReader;
import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.BuildCacheServiceFactory;

/**
 * Creates the build cache service that keeps entries on the server, or, with edge discovery, on
 * the edge that the check-in named.
 */
public class DevelocityBuildCacheServiceFactory implements BuildCacheServiceFactory<DevelocityBuildCache> {

    private final Gradle gradle;

    @Inject
    public DevelocityBuildCacheServiceFactory(Gradle gradle) {
        this.gradle = gradle;
    }

    @Override
    public BuildCacheService createBuildCacheService(DevelocityBuildCache configuration, Describer describer) {
        return create(gradle, describer, "Develocity");
    }

    /**
     * Static, so the gradleEnterprise factory can reuse it with its own type label; the state
     * comes from the root build for the first-of-first application.
     */
    public static BuildCacheService create(Gradle gradle, Describer describer, String type) {
        StateAccess.BuildCacheAccess access = RootBuildState.of(gradle, PluginBootstrap.ApplicationType.FIRST_OF_FIRST).lookupStateAccess().getBuildCache();
        ServiceConnectionSettings settings = access.getBuildCacheSettings();
        BuildCacheClient client = access.getBuildCacheClient();
        // Both values go through String.valueOf, so a null server is shown as the text null.
        describer.type(type).config("server", String.valueOf(settings.server)).config("edgeDiscovery", String.valueOf(settings.checkInRequired));
        return new BuildCacheService() {
            // Cached for each service instance; it stays null until url() resolves it.
            private String url;

            // The edge is asked for on first use, once the check-in has been made.
            private synchronized String url() {
                if (url == null) {
                    // If the resolved value is null, the field stays null and resolution runs
                    // again on the next load or store.
                    url = settings.checkInRequired ? BuildAgentCheckInStateAccess.create(access).resolveCheckInResult().edgeUrl : settings.server;
                }
                return url;
            }

            @Override
            public boolean load(BuildCacheKey key, BuildCacheEntryReader reader) {
                // The key's hash code string becomes the last path segment. A null from the client
                // means there is no entry, and Gradle is told false.
                byte[] entry = client.load(settings, url(), key.getHashCode());
                if (entry == null) {
                    return false;
                }
                try {
                    reader.readFrom(new ByteArrayInputStream(entry));
                } catch (IOException e) {
                    // Wrapped because load cannot throw the checked IOException.
                    throw new UncheckedIOException(e);
                }
                return true;
            }

            @Override
            public void store(BuildCacheKey key, BuildCacheEntryWriter writer) {
                // The whole entry is buffered in memory before it is uploaded, because the client
                // takes a byte array.
                ByteArrayOutputStream entry = new ByteArrayOutputStream();
                try {
                    writer.writeTo(entry);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                // The URL is resolved only after writing succeeds, so a failed write never leads
                // to a check-in lookup.
                client.store(settings, url(), key.getHashCode(), entry.toByteArray());
            }

            @Override
            public void close() {
            }
        };
    }

}
