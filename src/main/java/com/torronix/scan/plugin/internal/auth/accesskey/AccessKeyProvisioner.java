/*
 * Obtains a new access key from the check-in server and stores it in the user home configuration
 * under that server's address. With no server configured it throws a GradleException before any
 * request is sent. On success the key is returned to the caller.
 */
package com.torronix.scan.plugin.internal.auth.accesskey;

import com.torronix.develocity.agent.gradle.internal.DevelocityLazyConfiguration;
import com.torronix.enterprise.agent.config.UserHomeConfiguration;
import com.torronix.enterprise.java.http.JsonHttp;
import com.torronix.scan.agent.common.config.ServiceConnectionSettings;
import com.torronix.scan.plugin.internal.settings.server.connection.ConnectionPurpose;

import java.util.Map;

import org.gradle.api.GradleException;

/**
 * Asks the configured server for a new access key and keeps it in the Gradle user home, where the
 * next builds find it for that server.
 */
public final class AccessKeyProvisioner {

    private final DevelocityLazyConfiguration configuration;
    private final UserHomeConfiguration userHomeConfiguration;

    public AccessKeyProvisioner(DevelocityLazyConfiguration configuration, UserHomeConfiguration userHomeConfiguration) {
        this.configuration = configuration;
        this.userHomeConfiguration = userHomeConfiguration;
    }

    public String provision() {
        ServiceConnectionSettings settings = configuration.connection.asConnectionSettings().forPurpose(ConnectionPurpose.CHECK_IN);
        if (settings.server == null) {
            throw new GradleException("Cannot provision an access key: no Develocity server is configured (set develocity.server).");
        }
        // Posts an empty JSON object to the server's /access-keys path and takes the "key" entry
        // of the response.
        String accessKey = (String) JsonHttp.sendJson(settings, settings.url("/access-keys"), Map.of()).get("key");
        // The key is stored per server, so a later build that targets the same server finds it.
        userHomeConfiguration.storeAccessKey(settings.server, accessKey);
        return accessKey;
    }

}
