/*
 * Holds one test acceleration server URL, set once at construction.
 */
package com.torronix.scan.agent.common.config;

public final class TestAccelerationEndpoint {

    private final String url;

    public TestAccelerationEndpoint(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

}
