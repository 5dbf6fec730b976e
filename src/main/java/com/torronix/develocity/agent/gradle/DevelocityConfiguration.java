/*
 * Declares the public Gradle configuration surface: connection settings as lazy Gradle Property
 * values, a build scan block configured through an Action, and the build cache type to register.
 */
package com.torronix.develocity.agent.gradle;

import com.torronix.develocity.agent.gradle.buildcache.DevelocityBuildCache;
import com.torronix.develocity.agent.gradle.scan.BuildScanConfiguration;
import com.torronix.obfuscation.Keep;

import org.gradle.api.Action;
import org.gradle.api.NonExtensible;
import org.gradle.api.provider.Property;

@Keep
@NonExtensible
public interface DevelocityConfiguration {

    BuildScanConfiguration getBuildScan();

    void buildScan(Action<? super BuildScanConfiguration> action);

    Property<String> getServer();

    Property<Boolean> getEdgeDiscovery();

    Property<String> getProjectId();

    Property<Boolean> getAllowUntrustedServer();

    Property<String> getAccessKey();

    Class<? extends DevelocityBuildCache> getBuildCache();

}
