package com.torronix.scan.plugin.internal.feedback;

import org.gradle.api.logging.Logger;

/**
 * What the plugin tells the user in the build's output.
 */
public final class FeedbackReporter {

    private final Logger logger;

    public FeedbackReporter(Logger logger) {
        this.logger = logger;
    }

    public void debug(String message) {
        logger.debug(message);
    }

    public void lifecycle(String message) {
        logger.lifecycle(message);
    }

}
