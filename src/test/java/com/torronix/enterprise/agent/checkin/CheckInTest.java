/*
 * Tests the check-in a build makes when edge discovery is on. The check-in happens once and
 * carries the project ID and headers, and a repeated check-in through the coordinator is refused.
 * No check-in happens without edge discovery, and a refused access key leaves its problem in the
 * result. Each test reads the outcome from the build's StateAccess and from the server's
 * /check-ins record.
 */
package com.torronix.enterprise.agent.checkin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.develocity.agent.gradle.internal.BuildAgentCheckInStateAccess;
import com.torronix.develocity.agent.gradle.internal.StateAccess;
import com.torronix.example.Builds;
import com.torronix.scan.plugin.internal.settings.server.connection.ConnectionPurpose;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckInTest {

    @Test
    void checksInOnceWithTheProjectAndHeaders(@TempDir Path dir) throws Exception {
        try (Builds.StandIn server = new Builds.StandIn()) {
            StateAccess stateAccess = Builds.run(dir, "develocity { server = '" + server.url + "'; edgeDiscovery = true; projectId = 'p1'; "
                + "addHttpHeader('X-A', '1'); addHttpHeader('X-B') { '2' } }").stateAccess();
            // Header names arrive lower-cased and include x-project-id taken from projectId; the
            // header given as a closure is sent with its evaluated value.
            assertEquals("[{\"projectId\":\"p1\",\"headers\":{\"x-b\":\"2\",\"x-a\":\"1\",\"x-project-id\":\"p1\"}}]", server.get("/check-ins"));
            // The check-in state is read here through the build cache's view of it.
            BuildAgentCheckInStateAccess checkIn = BuildAgentCheckInStateAccess.create(stateAccess.getBuildCache());
            assertTrue(checkIn.isCheckInAttempted());
            // When started with no edge argument, the server names itself as the edge.
            assertEquals(server.url, checkIn.resolveCheckInResult().edgeUrl);

            CheckInRequest again = new CheckInRequest(stateAccess.getLazyConfiguration().connection.asConnectionSettings().forPurpose(ConnectionPurpose.CHECK_IN));
            // A second checkIn through the same coordinator returns false.
            assertFalse(stateAccess.getBuildAgentCheckInCoordinator().checkIn(again));
            // split yields one more piece than there are matches, hence the minus one; the server
            // recorded a single request.
            assertEquals(1, server.get("/check-ins").split("projectId").length - 1);
        }
    }

    @Test
    void skipsTheCheckInWithoutEdgeDiscovery(@TempDir Path dir) throws Exception {
        try (Builds.StandIn server = new Builds.StandIn()) {
            StateAccess stateAccess = Builds.run(dir, "develocity { server = '" + server.url + "'; projectId = 'p1' }").stateAccess();
            assertFalse(stateAccess.getBuildAgentCheckInCoordinator().isCheckInAttempted());
            assertEquals("[]", server.get("/check-ins"));
        }
    }

    @Test
    void refusalEndsInItsProblem(@TempDir Path dir) throws Exception {
        try (Builds.StandIn server = new Builds.StandIn()) {
            StateAccess stateAccess = Builds.run(dir, "develocity { server = '" + server.url + "'; edgeDiscovery = true; accessKey = 'not-issued' }").stateAccess();
            CheckInResult result = stateAccess.getBuildAgentCheckInCoordinator().resolveCheckInResult();
            // The refusal is kept in the check-in result as the server's status and problem type.
            assertEquals(401, result.problem.getStatus());
            assertEquals("urn:stand-in:unknown-access-key", result.problem.getType());
        }
    }

}
