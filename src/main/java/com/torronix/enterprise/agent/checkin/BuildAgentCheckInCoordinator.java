package com.torronix.enterprise.agent.checkin;

import com.torronix.enterprise.java.http.JsonHttp;
import com.torronix.problem.ApiProblemException;

import java.util.Map;

/**
 * Makes the build's one check-in with the server and keeps its result.
 */
public final class BuildAgentCheckInCoordinator {

    private boolean attempted;
    private CheckInResult result;

    public boolean checkIn(CheckInRequest request) {
        synchronized (this) {
            if (attempted) {
                return false;
            }
            attempted = true;
        }
        CheckInResult checkInResult;
        try {
            Map<?, ?> answer = JsonHttp.sendJson(request.settings, request.settings.url("/check-in"), Map.of("projectId", String.valueOf(request.settings.projectId)));
            checkInResult = new CheckInResult((String) answer.get("edge"), null, null);
        } catch (ApiProblemException e) {
            checkInResult = new CheckInResult(null, e.problem, e);
        } catch (RuntimeException e) {
            checkInResult = new CheckInResult(null, null, e);
        }
        synchronized (this) {
            result = checkInResult;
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
