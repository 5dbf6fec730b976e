/*
 * Makes at most one check-in per coordinator and keeps its outcome. The first checkIn call posts
 * the project ID and stores the edge, the refusal or the failure; every later call returns false.
 * All methods share one lock.
 */
package com.torronix.enterprise.agent.checkin;

import com.torronix.enterprise.java.http.JsonHttp;
import com.torronix.problem.ApiProblemException;

import java.util.Map;

/**
 * Makes the build's one check-in with the server and keeps its result.
 */
public final class BuildAgentCheckInCoordinator {

    /**
     * Set before the request is sent, so a check-in that fails is not tried again.
     */
    private boolean attempted;
    private CheckInResult result;

    public synchronized boolean checkIn(CheckInRequest request) {
        if (attempted) {
            return false;
        }
        attempted = true;
        try {
            // A null project ID is sent as the text null. A null answer makes answer.get throw a
            // NullPointerException, which is caught below as a failure.
            Map<?, ?> answer = JsonHttp.sendJson(request.settings, request.settings.url("/check-in"), Map.of("projectId", String.valueOf(request.settings.projectId)));
            result = new CheckInResult((String) answer.get("edge"), null, null);
        } catch (ApiProblemException e) {
            // A refusal that comes as a problem document keeps both the problem and its exception.
            result = new CheckInResult(null, e.problem, e);
        } catch (RuntimeException e) {
            result = new CheckInResult(null, null, e);
        }
        return true;
    }

    public synchronized boolean isCheckInAttempted() {
        return attempted;
    }

    /**
     * Null when no check-in was made.
     */
    public synchronized CheckInResult resolveCheckInResult() {
        return result;
    }

}
