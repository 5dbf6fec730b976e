package com.torronix.develocity.agent.gradle.internal.support;

import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.ExtraPropertiesExtension;

/**
 * The extra properties of a Gradle build, where the plugin keeps what other builds look up.
 */
public final class GradleExtras {

    private final ExtraPropertiesExtension extras;

    private GradleExtras(ExtraPropertiesExtension extras) {
        this.extras = extras;
    }

    public static GradleExtras of(Gradle gradle) {
        return new GradleExtras(gradle.getExtensions().getExtraProperties());
    }

    public void add(String name, Object value) {
        extras.set(name, value);
    }

    public Object find(String name) {
        return extras.has(name) ? extras.get(name) : null;
    }

}
