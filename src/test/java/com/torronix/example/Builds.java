/*
 * Runs GradleRun on a folder after writing its build.gradle, and returns the result together with
 * everything printed to System.out during the run. It also starts server processes from stubs/
 * that tests query over HTTP. Output capture relies on one System.out replacement installed when
 * the class loads, plus a capture buffer swapped in at the start of each run.
 */
package com.torronix.example;

import com.torronix.develocity.agent.gradle.internal.StateAccess;
import com.torronix.develocity.agent.gradle.internal.support.GradleExtras;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.internal.operations.notify.BuildOperationNotificationValve;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * Test helpers: runs the example on a folder with a given build script, capturing the output, and
 * starts the server stand-in of stubs/ on a free port.
 */
public final class Builds {

    /**
     * Pairs a run's result with the output captured during that run.
     */
    public record Run(GradleRun.Result result, String output) {

        public StateAccess stateAccess() {
            // Looks up the StateAccess that the run left among the Gradle object's extras under
            // StateAccess.EXTENSION_NAME.
            return (StateAccess) GradleExtras.of(result.project().getGradle()).find(StateAccess.EXTENSION_NAME);
        }

    }

    /**
     * The process's original stream, kept so that output still reaches the console.
     */
    private static final PrintStream OUT = System.out;
    /**
     * volatile so that the writing stream always sees the buffer of the latest run, whichever
     * thread writes.
     */
    private static volatile ByteArrayOutputStream captured = new ByteArrayOutputStream();

    // Gradle keeps the System.out it finds when its logging starts: all output goes through this
    // one stream, which copies to the running build's capture.
    static {
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int b) {
                // Each byte goes to the console first and then to the current capture buffer; the
                // wrapping PrintStream has autoflush on.
                OUT.write(b);
                captured.write(b);
            }
        }, true));
    }

    public static Run run(Path dir, String buildScript, String... tasks) {
        try {
            Files.writeString(dir.resolve("build.gradle"), buildScript);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A fresh buffer is set before the build starts, so output from earlier runs is not
        // included.
        captured = new ByteArrayOutputStream();
        GradleRun.Result result = GradleRun.run(dir.toFile(), List.of(tasks));
        // Flushes anything the PrintStream still holds into the capture before the capture is
        // read.
        System.out.flush();
        return new Run(result, captured.toString());
    }

    /**
     * Gives a bare project with build-operation notifications started, for tests that apply the
     * plugin directly instead of running a build.
     */
    public static ProjectInternal newBuild() {
        ProjectInternal project = (ProjectInternal) ProjectBuilder.builder().build();
        project.getGradle().getServices().get(BuildOperationNotificationValve.class).start();
        return project;
    }

    public static final class StandIn implements AutoCloseable {

        private final Process process;
        public final String url;

        public StandIn(String... args) throws IOException {
            // The stub gets 0 as its first argument, followed by the constructor's arguments.
            List<String> command = new java.util.ArrayList<>(List.of("java", "stubs/ServerStandIn.java", "0"));
            command.addAll(List.of(args));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String line = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream())).readLine();
            url = line.substring(line.indexOf("http://"));
        }

        public String get(String path) throws IOException, InterruptedException {
            // Uses a new client for each request and returns the body whatever the status code.
            return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
        }

        @Override
        public void close() {
            // destroy asks the stub process to end and does not wait for it to exit.
            process.destroy();
        }

    }

}
