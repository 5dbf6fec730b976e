/*
 * Checks that a problem read from JSON with some fields absent leaves those fields out, both of
 * its exception message and when written back to JSON.
 */
package com.torronix.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torronix.enterprise.java.http.JsonHttp;

import org.junit.jupiter.api.Test;

class ApiProblemTest {

    @Test
    void keepsOnlyThePresentFieldsInJson() throws Exception {
        ApiProblem problem = JsonHttp.MAPPER.readValue("{\"status\":404,\"type\":\"urn:x\",\"title\":\"Not found\"}", ApiProblem.class);
        assertEquals("{status=404, type=urn:x, title=Not found}", problem.toException().getMessage());
        assertEquals("{\"status\":404,\"type\":\"urn:x\",\"title\":\"Not found\"}", JsonHttp.MAPPER.writeValueAsString(problem));
    }

}
