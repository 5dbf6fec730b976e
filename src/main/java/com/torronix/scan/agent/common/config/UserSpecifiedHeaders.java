package com.torronix.scan.agent.common.config;

import com.torronix.enterprise.java.http.HttpHeader;

import java.util.List;

/**
 * The HTTP headers the user added, with their values resolved.
 */
public final class UserSpecifiedHeaders {

    private final List<HttpHeader> headers;

    public UserSpecifiedHeaders(List<HttpHeader> headers) {
        this.headers = List.copyOf(headers);
    }

    public List<HttpHeader> getHeaders() {
        return headers;
    }

}
