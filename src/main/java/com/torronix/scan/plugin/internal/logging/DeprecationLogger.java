/*
 * Prints all collected deprecation warnings as one warn message under a shared heading. Nothing is
 * printed when quiet is set or the list is empty.
 */
package com.torronix.scan.plugin.internal.logging;

import java.util.List;

import org.gradle.api.logging.Logger;

/**
 * Prints the deprecation warnings collected for a build in one block.
 */
public final class DeprecationLogger {

    private final Logger logger;
    private final boolean quiet;

    public DeprecationLogger(Logger logger, boolean quiet) {
        this.logger = logger;
        this.quiet = quiet;
    }

    public void log(List<String> warnings) {
        // For ["a", "b"] the heading is followed by "a" and "b" on separate lines; an empty list
        // or quiet mode prints nothing.
        if (!warnings.isEmpty() && !quiet) {
            logger.warn("WARNING: The following functionality has been deprecated and will be removed in the next major release:\n{}", String.join("\n", warnings));
        }
    }

}
