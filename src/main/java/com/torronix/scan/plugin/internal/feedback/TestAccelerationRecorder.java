package com.torronix.scan.plugin.internal.feedback;

import com.torronix.scan.plugin.internal.feature.details.TestAccelerationDetails;

/**
 * Records the test acceleration decision of each Test task in the build's details.
 */
public final class TestAccelerationRecorder {

    private final TestAccelerationDetails details;

    public TestAccelerationRecorder(TestAccelerationDetails details) {
        this.details = details;
    }

    public String record(String taskPath, boolean active, String sourceName) {
        String decision = active ? "accelerated from " + sourceName : "not accelerated";
        details.decisions.put(taskPath, decision);
        return decision;
    }

}
