package com.torronix.enterprise.agent.checkin;

import com.torronix.problem.ApiProblem;

/**
 * What the server answered to the check-in: the edge to use, or its refusal, or the failure that
 * kept the check-in from an answer.
 */
public final class CheckInResult {

    public final String edgeUrl;
    public final ApiProblem problem;
    public final Throwable failure;

    CheckInResult(String edgeUrl, ApiProblem problem, Throwable failure) {
        this.edgeUrl = edgeUrl;
        this.problem = problem;
        this.failure = failure;
    }

}
