/*
 * Override values of develocity.testAcceleration.override, where UNSPECIFIED leaves the decision
 * to the mode.
 */
package com.torronix.scan.plugin.internal.settings.testacceleration.override;

public enum TestAccelerationOverride {
    YES,
    NO,
    UNSPECIFIED
}
