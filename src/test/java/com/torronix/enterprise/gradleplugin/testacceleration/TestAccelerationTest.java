/*
 * Tests test acceleration as driven by develocity.testAcceleration.* system properties. It covers
 * the decision printed and recorded for each test task in the graph, and how the override, mode
 * and explicit-activation settings decide whether acceleration is active.
 */
package com.torronix.enterprise.gradleplugin.testacceleration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.develocity.agent.gradle.internal.StateAccess;
import com.torronix.develocity.agent.gradle.internal.support.GradleFeatures;
import com.torronix.example.Builds;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestAccelerationTest {

    private static final String P = "develocity.testAcceleration.";

    /**
     * System properties outlive a test, so every name either test sets is cleared afterwards,
     * along with the Gradle feature flag.
     */
    @AfterEach
    void clearProperties() {
        for (String name : new String[] {"enabled", "mode", "source", "override", "requiresExplicitActivation", "activate"}) {
            System.clearProperty(P + name);
        }
        System.clearProperty(GradleFeatures.TEST_ACCELERATION_PROPERTY);
    }

    @Test
    void reportsTheDecisionForEachTestTaskInTheGraph(@TempDir Path dir) {
        set(Map.of("enabled", "true", "mode", "ALWAYS", "source", "remote-executors"));
        Builds.Run run = Builds.run(dir, "apply plugin: 'java'", "test");
        // The decision is printed under a heading, and the same text is kept per task path in the
        // details.
        assertTrue(run.output().contains("Test acceleration:\n:test: accelerated from remote-executors"), run.output());
        assertEquals("accelerated from remote-executors", run.stateAccess().getTestAcceleration().getTestAccelerationDetails().decisions.get(":test"));

        // With the Gradle feature property set, the decisions are no longer printed.
        System.setProperty(GradleFeatures.TEST_ACCELERATION_PROPERTY, "true");
        assertFalse(Builds.run(dir, "apply plugin: 'java'", "test").output().contains("Test acceleration:"));
    }

    @Test
    void activationFollowsTheOverrideThenTheSettings(@TempDir Path dir) {
        // One access object is reused throughout; the changes below show that
        // isTestAccelerationActive rereads the properties on each call.
        StateAccess.TestAccelerationAccess access = Builds.run(dir, "").stateAccess().getTestAcceleration();
        assertFalse(access.isTestAccelerationActive());
        set(Map.of("override", "YES"));
        // Override YES turns acceleration on by itself.
        assertTrue(access.isTestAccelerationActive());
        set(Map.of("override", "NO", "mode", "ALWAYS"));
        // NO wins even with mode ALWAYS.
        assertFalse(access.isTestAccelerationActive());
        set(Map.of("override", "UNSPECIFIED"));
        // UNSPECIFIED defers to the mode, which is still ALWAYS from the previous set.
        assertTrue(access.isTestAccelerationActive());
        set(Map.of("mode", "ON_DEMAND", "requiresExplicitActivation", "false"));
        // ON_DEMAND is active when explicit activation is not required.
        assertTrue(access.isTestAccelerationActive());
        set(Map.of("requiresExplicitActivation", "true", "activate", "true"));
        // When explicit activation is required, activate=true turns acceleration on.
        assertTrue(access.isTestAccelerationActive());
    }

    /**
     * Only adds properties and clears none, so each call builds on the settings of the calls
     * before it.
     */
    private static void set(Map<String, String> properties) {
        properties.forEach((name, value) -> System.setProperty(P + name, value));
    }

}
