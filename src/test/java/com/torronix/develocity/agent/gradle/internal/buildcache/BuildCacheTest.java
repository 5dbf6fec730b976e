/*
 * Tests the remote build cache against a server process started by Builds.StandIn. Entries stored
 * under a key are read back, and a key never stored reports a miss. A cache declared through the
 * GradleEnterpriseBuildCache type sees the same entries. With edge discovery, entries go to the
 * edge the check-in named, and a refused access key surfaces the server's problem as an
 * ApiProblemException. Each test writes a settings script, lets GradleRun evaluate it, and then
 * builds the cache service from the declared remote the way Gradle does.
 */
package com.torronix.develocity.agent.gradle.internal.buildcache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torronix.example.Builds;
import com.torronix.example.GradleRun;
import com.torronix.problem.ApiProblemException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.model.ObjectFactory;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.BuildCacheServiceFactory;
import org.gradle.caching.configuration.BuildCache;
import org.gradle.caching.configuration.internal.BuildCacheConfigurationInternal;
import org.gradle.caching.internal.SimpleBuildCacheKey;
import org.gradle.caching.internal.controller.service.LoadTarget;
import org.gradle.caching.internal.controller.service.StoreTarget;
import org.gradle.internal.hash.HashCode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildCacheTest {

    /**
     * Appended to each settings script so that the remote cache is the one the develocity
     * extension provides.
     */
    private static final String REMOTE = "\nbuildCache { remote(develocity.buildCache) }";

    /**
     * Holds the settings script, the stored files and the loaded files; JUnit gives each test a
     * fresh folder.
     */
    @TempDir
    Path dir;

    @Test
    void storesAndLoadsEntriesThroughBothCacheTypes() throws Exception {
        try (Builds.StandIn server = new Builds.StandIn()) {
            BuildCacheService develocity = remoteCache("develocity { server = '" + server.url + "' }" + REMOTE);
            store(develocity, "0a", "first");
            store(develocity, "0b", "second");
            assertEquals("first", load(develocity, "0a"));
            assertEquals("second", load(develocity, "0b"));
            // A key that was never stored makes load return false rather than throw.
            assertFalse(develocity.load(new SimpleBuildCacheKey(HashCode.fromString("0c".repeat(16))), new LoadTarget(dir.resolve("miss").toFile())));

            // This service talks to the same server process, so the entry stored through the first
            // cache type is visible to this one.
            BuildCacheService legacy = remoteCache("develocity { server = '" + server.url + "' }\nbuildCache { remote(com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache) }");
            assertEquals("second", load(legacy, "0b"));
        }
    }

    @Test
    void usesTheEdgeThatTheCheckInNamed() throws Exception {
        // The edge's URL is passed to the server process; the asserts below show that the entry
        // lands on the edge and not on the server.
        try (Builds.StandIn edge = new Builds.StandIn(); Builds.StandIn server = new Builds.StandIn(edge.url)) {
            store(remoteCache("develocity { server = '" + server.url + "'; edgeDiscovery = true }" + REMOTE), "0a", "entry");
            assertEquals("entry", edge.get("/cache/" + "0a".repeat(16)));
            // An empty body from the server is taken to mean that no entry was stored there.
            assertEquals("", server.get("/cache/" + "0a".repeat(16)));
        }
    }

    @Test
    void refusalFailsWithTheProblem() throws Exception {
        try (Builds.StandIn server = new Builds.StandIn()) {
            BuildCacheService cache = remoteCache("develocity { server = '" + server.url + "'; accessKey = 'not-issued' }" + REMOTE);
            // The refusal surfaces from load, and the exception message lists the problem's
            // fields.
            ApiProblemException e = assertThrows(ApiProblemException.class, () -> load(cache, "0a"));
            assertEquals("{status=401, type=urn:stand-in:unknown-access-key, title=Unknown access key, detail=The access key was not issued by this server.}", e.getMessage());
        }
    }

    /**
     * Gradle's part: creates the remote cache that settings declare, through its registered factory.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private BuildCacheService remoteCache(String settingsScript) throws Exception {
        Files.writeString(dir.resolve("settings.gradle"), settingsScript);
        GradleRun.Result result = Builds.run(dir, "").result();
        BuildCacheConfigurationInternal configuration = (BuildCacheConfigurationInternal) result.settings().getBuildCache();
        BuildCache remote = configuration.getRemote();
        // Asks the cache configuration for the factory type registered for the remote's class,
        // then instantiates it through the project's ObjectFactory so that the factory gets its
        // injected services.
        BuildCacheServiceFactory factory = result.project().getServices().get(ObjectFactory.class).newInstance(configuration.getBuildCacheServiceFactoryType(remote.getClass()));
        // The Describer proxy returns itself from every call, so the factory can chain any number
        // of description calls and each one is ignored.
        return factory.createBuildCacheService(remote, (BuildCacheServiceFactory.Describer) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {BuildCacheServiceFactory.Describer.class}, (describer, method, args) -> describer));
    }

    private void store(BuildCacheService cache, String key, String entry) throws Exception {
        // The entry is written to a file named after the key, and StoreTarget reads it from there.
        File file = Files.writeString(dir.resolve(key), entry).toFile();
        // key.repeat(16) turns a two-digit hex key into the 32 hex digits that HashCode.fromString
        // parses, so "0a" becomes 0a0a…0a; load builds the same key, so both address one entry.
        cache.store(new SimpleBuildCacheKey(HashCode.fromString(key.repeat(16))), new StoreTarget(file));
    }

    private String load(BuildCacheService cache, String key) throws Exception {
        // Loaded content goes to a separate key.loaded file, so the check never reads back the
        // file that store wrote.
        File file = dir.resolve(key + ".loaded").toFile();
        cache.load(new SimpleBuildCacheKey(HashCode.fromString(key.repeat(16))), new LoadTarget(file));
        return Files.readString(file.toPath());
    }

}
