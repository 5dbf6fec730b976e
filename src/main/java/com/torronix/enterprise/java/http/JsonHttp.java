/*
 * Sends requests through one shared HTTP client and JSON mapper. send adds the connection's
 * headers, the bearer token and the project header, then turns the answer into bytes, null or an
 * exception. sendJson builds on send for JSON bodies and answers. Checked IO failures and
 * interrupts leave as unchecked exceptions.
 */
package com.torronix.enterprise.java.http;

import com.torronix.problem.ApiProblem;
import com.torronix.scan.agent.common.config.ServiceConnectionSettings;
import com.torronix.scan.plugin.internal.dep.com.fasterxml.jackson.databind.ObjectMapper;
import com.torronix.scan.plugin.internal.dep.com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/**
 * Calls the server with the settings of a connection; a refusal that comes as a problem document
 * is thrown as its ApiProblemException.
 */
public final class JsonHttp {

    public static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new Jdk8Module());
    /**
     * Shared by all calls; connecting times out after 10 seconds, while each request has its own
     * 30-second limit.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private JsonHttp() {
    }

    /**
     * Returns the body of the answer, or null when the server has nothing under that URL.
     */
    public static byte[] send(ServiceConnectionSettings settings, String method, String url, byte[] body) {
        // A null body sends no body, as load's GET does.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
            .timeout(Duration.ofSeconds(30))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // header adds rather than replaces, so a connection header with the same name as
        // Authorization or X-Project-Id is sent as well.
        settings.headers.forEach(header -> request.header(header.name, header.value));
        if (settings.accessKey != null) {
            request.header("Authorization", "Bearer " + settings.accessKey);
        }
        if (settings.projectId != null) {
            request.header("X-Project-Id", settings.projectId);
        }
        try {
            HttpResponse<byte[]> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            // The problem check comes before the status checks, so even a 404 that carries a
            // problem document is thrown rather than treated as empty.
            if (response.headers().firstValue("Content-Type").orElse("").startsWith("application/problem+json")) {
                throw MAPPER.readValue(response.body(), ApiProblem.class).toException();
            }
            // A plain 404 means nothing is stored there, e.g. a cache entry that does not exist.
            if (response.statusCode() == 404) {
                return null;
            }
            // Thrown as an IOException so the catch below wraps it like a transport failure.
            if (response.statusCode() >= 400) {
                throw new IOException("Server answered " + response.statusCode() + " to " + method + " " + url);
            }
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interruption into an unchecked
            // exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static Map<?, ?> sendJson(ServiceConnectionSettings settings, String url, Object body) {
        try {
            // Serialization and parse failures are wrapped like transport failures, and a 404
            // gives null instead of a map.
            byte[] answer = send(settings, "POST", url, MAPPER.writeValueAsBytes(body));
            return answer == null ? null : MAPPER.readValue(answer, Map.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
