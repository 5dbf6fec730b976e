package com.torronix.develocity.agent.gradle.internal.buildcache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.example.Builds;
import com.torronix.example.GradleRun;
import com.torronix.problem.ApiProblemException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.model.ObjectFactory;
import org.gradle.caching.BuildCacheEntryWriter;
import org.gradle.caching.BuildCacheKey;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.BuildCacheServiceFactory;
import org.gradle.caching.configuration.BuildCache;
import org.gradle.caching.configuration.internal.BuildCacheConfigurationInternal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildCacheTest {

    @Test
    void storesAndLoadsEntriesThroughBothCacheTypes(@TempDir Path dir) throws Exception {
        try (Builds.StandIn server = new Builds.StandIn()) {
            BuildCacheService develocity = remoteCache(dir, "develocity { server = '" + server.url + "' }\nbuildCache { remote(develocity.buildCache) }");
            store(develocity, "k1", "first");
            store(develocity, "k2", "second");
            assertEquals("first", load(develocity, "k1"));
            assertEquals("second", load(develocity, "k2"));
            assertEquals(null, load(develocity, "unknown"));

            BuildCacheService legacy = remoteCache(dir, "develocity { server = '" + server.url + "' }\n"
                + "buildCache { remote(com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache) }");
            assertEquals("second", load(legacy, "k2"));
        }
    }

    @Test
    void usesTheEdgeThatTheCheckInNamed(@TempDir Path dir) throws Exception {
        try (Builds.StandIn edge = new Builds.StandIn(); Builds.StandIn server = new Builds.StandIn(edge.url)) {
            store(remoteCache(dir, "develocity { server = '" + server.url + "'; edgeDiscovery = true }\nbuildCache { remote(develocity.buildCache) }"), "k1", "entry");
            assertEquals("entry", edge.get("/cache/k1"));
            assertEquals("", server.get("/cache/k1"));
        }
    }

    @Test
    void refusalFailsWithTheProblem(@TempDir Path dir) throws Exception {
        try (Builds.StandIn server = new Builds.StandIn()) {
            BuildCacheService cache = remoteCache(dir, "develocity { server = '" + server.url + "'; accessKey = 'not-issued' }\nbuildCache { remote(develocity.buildCache) }");
            ApiProblemException e = assertThrows(ApiProblemException.class, () -> load(cache, "k1"));
            assertEquals("{status=401, type=urn:stand-in:unknown-access-key, title=Unknown access key, detail=The access key was not issued by this server.}", e.getMessage());
        }
    }

    /**
     * Gradle's part: creates the remote cache that settings declare, through its registered factory.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BuildCacheService remoteCache(Path dir, String settingsScript) throws Exception {
        Files.writeString(dir.resolve("settings.gradle"), settingsScript);
        GradleRun.Result result = Builds.run(dir, "").result();
        BuildCacheConfigurationInternal configuration = (BuildCacheConfigurationInternal) result.settings().getBuildCache();
        BuildCache remote = configuration.getRemote();
        BuildCacheServiceFactory factory = result.project().getServices().get(ObjectFactory.class).newInstance(configuration.getBuildCacheServiceFactoryType(remote.getClass()));
        return factory.createBuildCacheService(remote, new BuildCacheServiceFactory.Describer() {
            @Override
            public BuildCacheServiceFactory.Describer type(String type) {
                return this;
            }

            @Override
            public BuildCacheServiceFactory.Describer config(String name, String value) {
                return this;
            }
        });
    }

    private static BuildCacheKey key(String hash) {
        return new BuildCacheKey() {
            @Override
            public String getHashCode() {
                return hash;
            }

            @Override
            public byte[] toByteArray() {
                return hash.getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getDisplayName() {
                return hash;
            }
        };
    }

    private static void store(BuildCacheService cache, String key, String entry) {
        cache.store(key(key), new BuildCacheEntryWriter() {
            @Override
            public void writeTo(java.io.OutputStream output) throws java.io.IOException {
                output.write(entry.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public long getSize() {
                return entry.length();
            }
        });
    }

    private static String load(BuildCacheService cache, String key) {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        boolean hit = cache.load(key(key), input -> input.transferTo(entry));
        return hit ? entry.toString(StandardCharsets.UTF_8) : null;
    }

}
