/*
 * Looks up and saves access keys keyed by server authority, backed by a properties file under the
 * Gradle user home. Both methods lock the instance, so a lookup never runs while a key is being
 * stored.
 */
package com.torronix.enterprise.agent.config;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Properties;

/**
 * What the plugin keeps in the Gradle user home: the access keys provisioned per server, under the
 * server's host and port.
 */
public final class UserHomeConfiguration {

    public final File gradleUserHome;
    private final Properties accessKeys;

    public UserHomeConfiguration(File gradleUserHome, Properties accessKeys) {
        this.gradleUserHome = gradleUserHome;
        this.accessKeys = accessKeys;
    }

    public static File accessKeysFile(File gradleUserHome) {
        return new File(gradleUserHome, "develocity/keys.properties");
    }

    public synchronized String accessKey(String server) {
        return server == null ? null : accessKeys.getProperty(URI.create(server).getAuthority());
    }

    public synchronized void storeAccessKey(String server, String accessKey) {
        // The map is updated before the write, so if the write fails the key stays usable in
        // memory but is not on disk.
        accessKeys.setProperty(URI.create(server).getAuthority(), accessKey);
        File file = accessKeysFile(gradleUserHome);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            // The whole file is rewritten with every key held, not just the new one.
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                accessKeys.store(out, null);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

}
