/*
 * Writes the current build's data as JSON to develocity/previous-build.json under the Gradle user
 * home, and later sends that file to the configured server. Each keep overwrites the file, so only
 * the latest kept build remains. publish fails with a GradleException when no server is set or no
 * file exists; otherwise it returns the "url" entry of the server's response.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.develocity.agent.gradle.internal.DevelocityLazyConfiguration;
import com.torronix.enterprise.agent.config.UserHomeConfiguration;
import com.torronix.enterprise.java.http.JsonHttp;
import com.torronix.scan.agent.common.config.ServiceConnectionSettings;
import com.torronix.scan.plugin.internal.settings.server.connection.ConnectionPurpose;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.gradle.api.GradleException;

/**
 * Keeps the data of the last build in the Gradle user home, and publishes it to the server.
 */
public final class PreviousBuildHandler {

    private final DevelocityLazyConfiguration configuration;
    private final File previousBuild;

    public PreviousBuildHandler(DevelocityLazyConfiguration configuration, UserHomeConfiguration userHomeConfiguration) {
        this.configuration = configuration;
        this.previousBuild = new File(userHomeConfiguration.gradleUserHome, "develocity/previous-build.json");
    }

    public void keep(Map<String, Object> buildData) {
        try {
            // Creates the develocity directory on first use so the write below has a parent; an
            // existing directory is left as is.
            previousBuild.getParentFile().mkdirs();
            JsonHttp.MAPPER.writeValue(previousBuild, buildData);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not keep the build data in " + previousBuild, e);
        }
    }

    /**
     * Returns where the server keeps the published data.
     */
    public String publish() {
        // Uses the check-in connection settings. server is checked for null before settings.url is
        // called, because url needs a server.
        ServiceConnectionSettings settings = configuration.connection.asConnectionSettings().forPurpose(ConnectionPurpose.CHECK_IN);
        if (settings.server == null) {
            throw new GradleException("Cannot publish the previous build: no Develocity server is configured (set develocity.server).");
        }
        if (!previousBuild.isFile()) {
            throw new GradleException("Cannot publish the previous build: no data of a previous build was found in " + previousBuild.getParent() + ".");
        }
        try {
            // The stored JSON is read back as a Map and posted to the server's /builds path. If
            // the response has no "url" entry, null is returned.
            return (String) JsonHttp.sendJson(settings, settings.url("/builds"), JsonHttp.MAPPER.readValue(previousBuild, Map.class)).get("url");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
