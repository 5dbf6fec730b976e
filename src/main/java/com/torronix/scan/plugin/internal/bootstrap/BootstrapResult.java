package com.torronix.scan.plugin.internal.bootstrap;

import com.torronix.scan.plugin.internal.service.PluginServiceRef;

/**
 * Either the message with which Gradle refused the plugin, or the services it created for it.
 */
public record BootstrapResult(String rejectedMessage, PluginServiceRef services) {
}
