/*
 * Test acceleration modes, read in tests from develocity.testAcceleration.mode.
 */
package com.torronix.scan.plugin.internal.settings.testacceleration.mode;

public enum TestAccelerationMode {
    ALWAYS,
    ON_DEMAND
}
