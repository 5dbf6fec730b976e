package com.torronix.scan.plugin.internal;

/**
 * What the applied plugin tells about itself: the logger to use and the id it is shown with.
 */
public final class PluginFacade {

    public final String loggerName;
    public final String displayName;

    public PluginFacade(String loggerName, String displayName) {
        this.loggerName = loggerName;
        this.displayName = displayName;
    }

}
