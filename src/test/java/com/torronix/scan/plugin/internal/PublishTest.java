/*
 * Runs builds in a temporary directory against a local server and checks three things: provisioned
 * access keys are written to keys.properties and the latest one is used for the build cache
 * connection, the previous build's data is published and matches the copy kept under the user
 * home, and failures carry a message giving the cause. Each test closes its server through
 * try-with-resources.
 */
package com.torronix.scan.plugin.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.example.Builds;
import com.torronix.scan.plugin.internal.settings.server.connection.ConnectionPurpose;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishTest {

    @Test
    void provisionedKeysAreKeptAndUsedByTheNextBuild(@TempDir Path dir) throws Exception {
        try (Builds.StandIn server = new Builds.StandIn()) {
            String script = "develocity { server = '" + server.url + "' }";
            Builds.run(dir, script, "provisionDevelocityAccessKey");
            String first = keptKey(dir);
            Builds.run(dir, script, "provisionGradleEnterpriseAccessKey");
            String second = keptKey(dir);
            // The two provisioning tasks must yield different keys, or the check below could not
            // show that the second key replaced the first.
            assertNotEquals(first, second);
            String used = Builds.run(dir, script).stateAccess().getLazyConfiguration().connection.asConnectionSettings().forPurpose(ConnectionPurpose.BUILD_CACHE).accessKey;
            assertEquals(second, used);
        }
    }

    @Test
    void publishesTheDataOfThePreviousBuild(@TempDir Path dir) throws Exception {
        try (Builds.StandIn server = new Builds.StandIn()) {
            String script = "develocity { server = '" + server.url + "' }\ntasks.register('hello')";
            Builds.run(dir, script, "hello");
            String output = Builds.run(dir, script, "buildScanPublishPrevious").output();
            // 30 is the length of "Published the previous build: ", so the substring starts at the
            // URL, and only the rest of that line is kept.
            String url = output.substring(output.indexOf("Published the previous build: ") + 30).lines().findFirst().get();
            // Removing the server's base URL leaves just the path to request.
            String published = server.get(url.substring(server.url.length()));
            assertTrue(published.contains("\"rootProject\":\"test\"") && published.contains("\"tasks\":[\"hello\"]"), published);
            // The published body must match the kept file exactly as text.
            assertEquals(published, Files.readString(dir.resolve(".gradle-user-home/develocity/previous-build.json")));
        }
    }

    @Test
    void failuresSayWhy(@TempDir Path dir) throws Exception {
        // An empty script configures no server.
        assertTrue(failure(dir, "", "provisionDevelocityAccessKey").contains("no Develocity server is configured"));
        try (Builds.StandIn server = new Builds.StandIn()) {
            // Nothing has been built in this directory yet, so there is no previous build to
            // publish.
            assertTrue(failure(dir, "develocity { server = '" + server.url + "' }", "buildScanPublishPrevious").contains("no data of a previous build"));
            Builds.run(dir, "tasks.register('hello')", "hello");
            // The key 'not-issued' was never provisioned, so the failure message carries the
            // server's problem fields in key=value form.
            assertEquals("{status=401, type=urn:stand-in:unknown-access-key, title=Unknown access key, detail=The access key was not issued by this server.}",
                failure(dir, "develocity { server = '" + server.url + "'; accessKey = 'not-issued' }", "buildScanPublishPrevious"));
        }
    }

    private static String failure(Path dir, String script, String task) {
        return Builds.run(dir, script, task).result().failure().getMessage();
    }

    private static String keptKey(Path dir) throws Exception {
        Properties keys = new Properties();
        try (FileInputStream in = new FileInputStream(dir.resolve(".gradle-user-home/develocity/keys.properties").toFile())) {
            keys.load(in);
        }
        // Returns whichever value Properties iterates first, which is the kept key when the file
        // holds one entry; an empty file makes next() throw NoSuchElementException.
        return keys.values().iterator().next().toString();
    }

}
