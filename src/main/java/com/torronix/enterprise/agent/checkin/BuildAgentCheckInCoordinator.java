package com.torronix.enterprise.agent.checkin;

import com.torronix.enterprise.java.http.JsonHttp;
import com.torronix.problem.ApiProblemException;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Makes the build's one check-in with the server in the background.
 */
public final class BuildAgentCheckInCoordinator {

    private volatile CompletableFuture<CheckInResult> checkIn;

    public synchronized boolean checkIn(CheckInRequest request) {
        if (checkIn != null) {
            return false;
        }
        checkIn = CompletableFuture.supplyAsync(() -> {
            Map<?, ?> answer = JsonHttp.sendJson(request.settings, request.settings.url("/check-in"), Map.of("projectId", String.valueOf(request.settings.projectId)));
            return new CheckInResult((String) answer.get("edge"), null, null);
        }).exceptionally(e -> {
            Throwable cause = e instanceof CompletionException ? e.getCause() : e;
            return cause instanceof ApiProblemException
                ? new CheckInResult(null, ((ApiProblemException) cause).problem, cause)
                : new CheckInResult(null, null, cause);
        });
        return true;
    }

    public boolean isCheckInAttempted() {
        return checkIn != null;
    }

    /**
     * Waits for the answer; null when no check-in was made.
     */
    public CheckInResult resolveCheckInResult() {
        CompletableFuture<CheckInResult> made = checkIn;
        return made == null ? null : made.join();
    }

}
