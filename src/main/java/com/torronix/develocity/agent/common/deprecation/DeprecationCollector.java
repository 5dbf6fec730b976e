package com.torronix.develocity.agent.common.deprecation;

/**
 * Receives the deprecation warnings of a build.
 */
public interface DeprecationCollector {

    void addWarning(String warning);

}
