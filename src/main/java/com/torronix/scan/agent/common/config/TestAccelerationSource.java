package com.torronix.scan.agent.common.config;

/**
 * Where test acceleration comes from, by name.
 */
public final class TestAccelerationSource {

    public final String name;

    public TestAccelerationSource(String name) {
        this.name = name;
    }

}
