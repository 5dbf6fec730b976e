package com.torronix.scan.plugin.internal;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.develocity.agent.common.deprecation.DeprecationSource;

import org.gradle.api.logging.Logging;

/**
 * Used when no root build collector can be found: warnings cannot be reported and are only logged
 * at debug level.
 */
final class UnavailableDeprecationCollector implements DeprecationCollector {

    private final DeprecationSource source;

    UnavailableDeprecationCollector(DeprecationSource source) {
        this.source = source;
    }

    @Override
    public void addWarning(String warning) {
        Logging.getLogger(UnavailableDeprecationCollector.class).debug("Unreported {} deprecation: {}", source, warning);
    }

}
