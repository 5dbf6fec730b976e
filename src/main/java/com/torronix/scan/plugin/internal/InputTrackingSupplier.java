/*
 * Loads the access keys properties file under the given Gradle user home into a
 * UserHomeConfiguration, and rereads the file on every get call. A missing file, or a path that is
 * not a regular file, yields empty properties rather than an error.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.enterprise.agent.config.UserHomeConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Reads the user home configuration from the Gradle user home; a missing file is an empty one.
 */
public final class InputTrackingSupplier implements Supplier<UserHomeConfiguration> {

    private final File gradleUserHome;
    private final DeprecationCollector deprecationCollector;

    public InputTrackingSupplier(File gradleUserHome, DeprecationCollector deprecationCollector) {
        this.gradleUserHome = gradleUserHome;
        this.deprecationCollector = deprecationCollector;
    }

    @Override
    public UserHomeConfiguration get() {
        Properties accessKeys = new Properties();
        File file = UserHomeConfiguration.accessKeysFile(gradleUserHome);
        if (file.isFile()) {
            // Try-with-resources closes the stream even when load fails. An I/O failure is
            // rethrown unchecked, naming the file, because Supplier.get cannot throw IOException.
            try (InputStream in = Files.newInputStream(file.toPath())) {
                accessKeys.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + file, e);
            }
        }
        return new UserHomeConfiguration(gradleUserHome, accessKeys);
    }

}
