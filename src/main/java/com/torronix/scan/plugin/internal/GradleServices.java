/*
 * Wraps one build's Gradle object so that its internal services can be looked up by type.
 */
package com.torronix.scan.plugin.internal;

import org.gradle.api.internal.GradleInternal;
import org.gradle.api.invocation.Gradle;

/**
 * Gradle's internal services of one build.
 */
public final class GradleServices {

    public final Gradle gradle;

    private GradleServices(Gradle gradle) {
        this.gradle = gradle;
    }

    public static GradleServices of(Gradle gradle) {
        return new GradleServices(gradle);
    }

    public <T> T get(Class<T> type) {
        // The Gradle instance must be a GradleInternal, or this cast throws ClassCastException.
        return ((GradleInternal) gradle).getServices().get(type);
    }

}
