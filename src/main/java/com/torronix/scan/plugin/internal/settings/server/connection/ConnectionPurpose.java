/*
 * Names the purposes a server connection's settings can be resolved for.
 */
package com.torronix.scan.plugin.internal.settings.server.connection;

public enum ConnectionPurpose {
    CHECK_IN,
    BUILD_CACHE,
    TEST_ACCELERATION
}
