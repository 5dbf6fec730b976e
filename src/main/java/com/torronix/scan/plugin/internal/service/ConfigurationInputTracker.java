package com.torronix.scan.plugin.internal.service;

import java.util.function.Supplier;

/**
 * Runs code whose reads Gradle must not record as configuration inputs.
 */
public interface ConfigurationInputTracker {

    <T> T withConfigurationInputTrackingDisabled(Supplier<T> action);

}
