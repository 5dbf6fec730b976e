package com.torronix.scan.plugin.internal.service;

import com.torronix.develocity.agent.gradle.internal.StateAccess;

import org.gradle.internal.enterprise.GradleEnterprisePluginServiceRef;

/**
 * The plugin services that Gradle created for the build through the check-in.
 */
public final class PluginServiceRef {

    private final GradleEnterprisePluginServiceRef ref;

    public PluginServiceRef(GradleEnterprisePluginServiceRef ref) {
        this.ref = ref;
    }

    public StateAccess get() {
        return (StateAccess) ref.get();
    }

}
