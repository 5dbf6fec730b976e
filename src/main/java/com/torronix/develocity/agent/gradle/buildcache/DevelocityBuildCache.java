package com.torronix.develocity.agent.gradle.buildcache;

import com.torronix.obfuscation.Keep;

import org.gradle.caching.configuration.AbstractBuildCache;

/**
 * The remote build cache of the Develocity server: {@code buildCache { remote(develocity.buildCache) }}.
 */
@Keep
public abstract class DevelocityBuildCache extends AbstractBuildCache {
}
