package com.torronix.enterprise.gradleplugin;

import com.torronix.obfuscation.Keep;

import org.gradle.caching.configuration.AbstractBuildCache;

/**
 * The remote build cache type kept for builds written against the gradleEnterprise DSL.
 */
@Keep
public class GradleEnterpriseBuildCache extends AbstractBuildCache {
}
