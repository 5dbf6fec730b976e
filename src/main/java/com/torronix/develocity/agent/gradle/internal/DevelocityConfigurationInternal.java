/*
 * Extends the public configuration with internal members: the extension name, a fixed build cache
 * type, a build scan getter narrowed to the internal type, and HTTP header registration. Default
 * methods supply the build cache class and run buildScan actions, so an implementation only
 * provides the remaining getters and the header methods.
 */
package com.torronix.develocity.agent.gradle.internal;

import com.torronix.develocity.agent.gradle.DevelocityConfiguration;
import com.torronix.develocity.agent.gradle.buildcache.DevelocityBuildCache;
import com.torronix.develocity.agent.gradle.internal.buildcache.DefaultDevelocityBuildCache;
import com.torronix.develocity.agent.gradle.internal.scan.BuildScanConfigurationInternal;
import com.torronix.develocity.agent.gradle.scan.BuildScanConfiguration;
import com.torronix.obfuscation.Keep;

import java.util.function.Supplier;

import org.gradle.api.Action;

@Keep
public interface DevelocityConfigurationInternal extends DevelocityConfiguration {

    String EXTENSION_NAME = "develocity";

    @Override
    default Class<? extends DevelocityBuildCache> getBuildCache() {
        return DefaultDevelocityBuildCache.class;
    }

    @Override
    BuildScanConfigurationInternal getBuildScan();

    /**
     * Runs the action at once, on the calling thread, against the same object getBuildScan
     * returns; nothing is deferred.
     */
    @Override
    default void buildScan(Action<? super BuildScanConfiguration> action) {
        action.execute(getBuildScan());
    }

    void addHttpHeader(String name, String value);

    void addHttpHeader(String name, Supplier<String> value);

}
