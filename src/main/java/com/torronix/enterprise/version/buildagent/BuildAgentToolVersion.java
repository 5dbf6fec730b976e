package com.torronix.enterprise.version.buildagent;

/**
 * The version of the build tool the plugin runs in, and the plugin's own version.
 */
public final class BuildAgentToolVersion {

    public final String toolVersion;
    public final String agentVersion;

    public BuildAgentToolVersion(String toolVersion, String agentVersion) {
        this.toolVersion = toolVersion;
        this.agentVersion = agentVersion;
    }

}
