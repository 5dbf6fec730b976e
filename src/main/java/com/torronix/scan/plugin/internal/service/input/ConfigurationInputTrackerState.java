/*
 * Routes the superclass's untracked header reads through a ConfigurationInputTracker, so
 * evaluating user-supplied header values does not register configuration inputs.
 */
package com.torronix.scan.plugin.internal.service.input;

import com.torronix.scan.agent.common.config.UserSpecifiedHeadersResolver;
import com.torronix.scan.plugin.internal.service.ConfigurationInputTracker;

import java.util.function.Supplier;

/**
 * A header resolver whose supplied values are read with configuration input tracking disabled.
 */
public final class ConfigurationInputTrackerState extends UserSpecifiedHeadersResolver {

    private final ConfigurationInputTracker tracker;

    public ConfigurationInputTrackerState(ConfigurationInputTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    protected <T> T supplyUntracked(Supplier<T> values) {
        // The supplier runs inside the tracker, and its result is returned as is.
        return tracker.withConfigurationInputTrackingDisabled(values);
    }

}
