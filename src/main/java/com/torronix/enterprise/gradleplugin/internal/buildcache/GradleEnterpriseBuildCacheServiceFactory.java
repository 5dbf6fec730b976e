/*
 * Creates the cache service for the gradleEnterprise cache type. It delegates to the develocity
 * factory with the type label Gradle Enterprise, so both cache types share the same state lookup,
 * URL resolution and transfer.
 */
package com.torronix.enterprise.gradleplugin.internal.buildcache;

import com.torronix.develocity.agent.gradle.internal.buildcache.DevelocityBuildCacheServiceFactory;
import com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache;

import javax.inject.Inject;

import org.gradle.api.invocation.Gradle;
import org.gradle.caching.BuildCacheService;
import org.gradle.caching.BuildCacheServiceFactory;

public class GradleEnterpriseBuildCacheServiceFactory implements BuildCacheServiceFactory<GradleEnterpriseBuildCache> {

    private final Gradle gradle;

    @Inject
    public GradleEnterpriseBuildCacheServiceFactory(Gradle gradle) {
        this.gradle = gradle;
    }

    @Override
    public BuildCacheService createBuildCacheService(GradleEnterpriseBuildCache configuration, Describer describer) {
        return DevelocityBuildCacheServiceFactory.create(gradle, describer, "Gradle Enterprise");
    }

}
