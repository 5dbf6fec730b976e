/*
 * Concrete subclass of the abstract Develocity cache type, with nothing added.
 */
package com.torronix.develocity.agent.gradle.internal.buildcache;

import com.torronix.develocity.agent.gradle.buildcache.DevelocityBuildCache;

public class DefaultDevelocityBuildCache extends DevelocityBuildCache {
}
