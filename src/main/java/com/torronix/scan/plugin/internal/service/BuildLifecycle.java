package com.torronix.scan.plugin.internal.service;

/**
 * The phase the build is in, as far as the plugin has seen it.
 */
public final class BuildLifecycle {

    public enum Phase {
        CONFIGURATION,
        ROOT_PROJECT_EVALUATED,
        TASK_EXECUTION
    }

    private volatile Phase phase = Phase.CONFIGURATION;

    public void enter(Phase next) {
        phase = next;
    }

    public Phase getPhase() {
        return phase;
    }

}
