/*
 * Unchecked exception carrying an ApiProblem, with the problem's describeMap text as its message.
 */
package com.torronix.problem;

public final class ApiProblemException extends RuntimeException {
    public final ApiProblem problem;

    ApiProblemException(ApiProblem problem) {
        super(problem.describeMap());
        this.problem = problem;
    }
}
