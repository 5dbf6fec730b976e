/*
 * Tests what applying the plugin sets up. It covers the extensions, tasks and replacement warning
 * of a normal build, and the develocity extension shared by settings and the root project. It also
 * covers connection settings for each purpose, lifecycle phases, the reduced setup when Gradle
 * refuses the plugin, a second application in one build, and deprecations of an included build.
 * Most tests run a build through Builds.run. The last two call PluginBootstrap.apply directly on
 * bare projects from Builds.newBuild, so that the application type and the parent build can be
 * chosen.
 */
package com.torronix.scan.plugin.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.develocity.agent.common.deprecation.PluginDeprecationCollector;
import com.torronix.develocity.agent.gradle.DevelocityConfiguration;
import com.torronix.develocity.agent.gradle.internal.StateAccess;
import com.torronix.develocity.agent.gradle.internal.scan.InactiveBuildScanConfiguration;
import com.torronix.develocity.agent.gradle.internal.support.GradleExtras;
import com.torronix.enterprise.gradleplugin.GradleEnterpriseExtension;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.example.Builds;
import com.torronix.scan.agent.common.config.ServiceConnectionSettings;
import com.torronix.scan.plugin.internal.PluginBootstrap.ApplicationType;
import com.torronix.scan.plugin.internal.service.BuildLifecycle;
import com.torronix.scan.plugin.internal.settings.server.connection.ConnectionPurpose;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.gradle.api.Project;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplyTest {

    /**
     * Fragment of the replacement warning; counting it in the output shows how many times the
     * warning was printed.
     */
    private static final String DEPRECATION = "has been replaced by \"com.torronix.develocity\"";

    @Test
    void appliesExtensionsTasksAndTheReplacementWarningOnce(@TempDir Path dir) {
        Builds.Run run = Builds.run(dir, "");
        Project project = run.result().project();
        assertInstanceOf(DevelocityConfiguration.class, project.getExtensions().getByName("develocity"));
        // The buildScan extension is the very object the GradleEnterpriseExtension's build scan
        // returns.
        assertSame(project.getExtensions().getByType(GradleEnterpriseExtension.class).getBuildScan(), project.getExtensions().getByName("buildScan"));
        assertInstanceOf(StateAccess.class, GradleExtras.of(project.getGradle()).find("develocityStateAccess"));
        // Each of these three tasks must carry the same group.
        for (String task : List.of("provisionDevelocityAccessKey", "provisionGradleEnterpriseAccessKey", "buildScanPublishPrevious")) {
            assertEquals("Develocity", project.getTasks().getByName(task).getGroup());
        }
        // Splitting on the fragment gives one more piece than it has occurrences, so the warning
        // appeared exactly once.
        assertEquals(1, run.output().split(DEPRECATION).length - 1, run.output());

        // With this property set, the warning is not printed; finally clears it so that later runs
        // see the default.
        System.setProperty("com.torronix.develocity.applied-deprecated-plugin", "true");
        try {
            assertFalse(Builds.run(dir, "").output().contains(DEPRECATION));
        } finally {
            System.clearProperty("com.torronix.develocity.applied-deprecated-plugin");
        }
    }

    @Test
    void settingsAndRootProjectShareTheDevelocityExtension(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("settings.gradle"), "develocity { projectId = 's1' }");
        Builds.Run run = Builds.run(dir, "");
        // The extension configured in settings is the same object the project sees, so
        // configuration made in settings reaches project-level readers.
        assertSame(run.result().settings().getExtensions().getByName("develocity"), run.result().project().getExtensions().getByName("develocity"));
    }

    @Test
    void configuresTheConnectionOfEachPurpose(@TempDir Path dir) {
        Builds.Run run = Builds.run(dir, "develocity { server = 'http://127.0.0.1:1'; projectId = 'p1'; allowUntrustedServer = true; accessKey = 'k1'; "
            + "addHttpHeader('X-A', '1'); addHttpHeader('X-B') { '2' } }");
        StateAccess stateAccess = run.stateAccess();
        // Every ConnectionPurpose resolves the same server, project, key, flags and headers from
        // the one block.
        for (ConnectionPurpose purpose : ConnectionPurpose.values()) {
            ServiceConnectionSettings settings = stateAccess.getLazyConfiguration().connection.asConnectionSettings().forPurpose(purpose);
            // For this configuration, neither the check-in flag nor the public-server flag is set.
            assertEquals(List.of("http://127.0.0.1:1", "p1", "k1", true, false, false), List.of(settings.server, settings.projectId, settings.accessKey, settings.allowUntrustedServer, settings.checkInRequired, settings.publicServer));
            // Headers keep the order they were added in, and the header given as a closure is
            // resolved to its value.
            assertEquals("X-A=1 X-B=2", settings.headers.get(0).name + "=" + settings.headers.get(0).value + " " + settings.headers.get(1).name + "=" + settings.headers.get(1).value);
        }
        assertEquals(2, stateAccess.getUserSpecifiedHeaders().getHeaders().size());
        // The lazy configuration reports itself initialized after the run.
        assertTrue(stateAccess.getLazyConfiguration().isInitialized());

        // Without a server, the check-in connection is marked as public.
        StateAccess publicServer = Builds.run(dir, "develocity { edgeDiscovery = true }").stateAccess();
        assertTrue(publicServer.getLazyConfiguration().connection.asConnectionSettings().forPurpose(ConnectionPurpose.CHECK_IN).publicServer);
        // With no server set, edge discovery alone does not lead to a check-in.
        assertFalse(publicServer.getBuildAgentCheckInCoordinator().isCheckInAttempted());
    }

    @Test
    void followsTheBuildLifecycle(@TempDir Path dir) {
        // The script prints the lifecycle phase and the root project name as seen during
        // afterEvaluate, through the state access stored on gradle.ext.
        Builds.Run run = Builds.run(dir, "afterEvaluate { println 'phase ' + gradle.ext.develocityStateAccess.build.state.lifecycle.phase + ' ' + gradle.ext.develocityStateAccess.build.buildData.rootProject }");
        assertTrue(run.output().contains("phase ROOT_PROJECT_EVALUATED test"), run.output());
        // By the end of the run the phase has moved on to TASK_EXECUTION.
        assertEquals(BuildLifecycle.Phase.TASK_EXECUTION, run.stateAccess().getBuild().state.lifecycle.getPhase());
    }

    @Test
    void refusedBootstrapKeepsTheExtensionsWithoutTasks(@TempDir Path dir) {
        // With this property set, the run reports the plugin as unsupported; finally clears it.
        System.setProperty("org.gradle.internal.unsupported-enterprise-plugin", "true");
        try {
            Builds.Run run = Builds.run(dir, "develocity { server = 'http://127.0.0.1:1'; edgeDiscovery = true }");
            Project project = run.result().project();
            assertTrue(run.output().contains("Enterprise plugin unsupported"), run.output());
            // The build scan extension is replaced by an inactive one, and the publish task is not
            // created.
            assertInstanceOf(InactiveBuildScanConfiguration.class, project.getExtensions().getByType(DevelocityConfiguration.class).getBuildScan());
            assertNull(project.getTasks().findByName("buildScanPublishPrevious"));
            // The check-in is still attempted even though bootstrap was refused.
            assertTrue(run.stateAccess().getBuildAgentCheckInCoordinator().isCheckInAttempted());
        } finally {
            System.clearProperty("org.gradle.internal.unsupported-enterprise-plugin");
        }
    }

    @Test
    void secondApplicationSharesTheBootstrapUnderSuffixedNames() {
        ProjectInternal project = Builds.newBuild();
        // Both applications go to one project; the second registers its extensions, tasks and
        // state access with a Secondary suffix instead of clashing with the first.
        apply(project, project.getGradle(), ApplicationType.FIRST_OF_MULTI);
        apply(project, project.getGradle(), ApplicationType.SECOND_OF_MULTI);
        assertInstanceOf(DevelocityConfiguration.class, project.getExtensions().getByName("develocitySecondary"));
        assertInstanceOf(GradleEnterpriseExtension.class, project.getExtensions().getByName("gradleEnterpriseSecondary"));
        assertTrue(project.getTasks().getNames().contains("buildScanPublishPreviousSecondary"));
        GradleExtras extras = GradleExtras.of(project.getGradle());
        // Both state accesses return the same build object, so the two applications share one
        // build state.
        assertSame(((StateAccess) extras.find("develocityStateAccess")).getBuild(), ((StateAccess) extras.find("develocityStateAccessSecondary")).getBuild());
    }

    @Test
    void includedBuildHandsItsDeprecationsToTheRootBuild() {
        ProjectInternal root = Builds.newBuild();
        // The drain right after empties what the root collected during its own application, so the
        // counts below start at zero.
        apply(root, root.getGradle(), ApplicationType.FIRST_OF_FIRST);
        PluginDeprecationCollector rootCollector = (PluginDeprecationCollector) ((StateAccess) GradleExtras.of(root.getGradle()).find("develocityStateAccess")).getDeprecationCollector();
        rootCollector.drain();

        ProjectInternal included = Builds.newBuild();
        // Through the proxy, the included build's Gradle reports root as its parent.
        apply(included, includedIn(included.getGradle(), root.getGradle()), ApplicationType.FIRST_OF_FIRST);
        // Nothing reaches the root collector at apply time, and the included build gets no publish
        // task.
        assertTrue(rootCollector.drain().isEmpty());
        assertNull(included.getTasks().findByName("buildScanPublishPrevious"));
        // The included build's deprecations are handed to the root only after evaluation, one in
        // this case.
        included.getProjectEvaluationBroadcaster().afterEvaluate(included, included.getState());
        assertEquals(1, rootCollector.drain().size());

        // A root build whose state cannot be read only logs the failed lookup.
        GradleExtras.of(root.getGradle()).add("develocityStateAccess", "not a state access");
        // A string in place of the state access makes the lookup fail; the test passes as long as
        // the afterEvaluate below does not throw.
        ProjectInternal other = Builds.newBuild();
        apply(other, includedIn(other.getGradle(), root.getGradle()), ApplicationType.FIRST_OF_FIRST);
        other.getProjectEvaluationBroadcaster().afterEvaluate(other, other.getState());
    }

    /**
     * Applies the plugin with fixed tool and agent versions, a null argument, and two callbacks
     * that each run the given action against the project at once.
     */
    private static void apply(ProjectInternal project, GradleInternal gradle, ApplicationType type) {
        PluginBootstrap.apply(project, type, new BuildAgentToolVersion("8.10.2", "1.0.0"), gradle, null,
            new PluginFacade("test", "com.torronix.enterprise"), action -> action.execute(project), action -> action.execute(project));
    }

    /**
     * The given build, seen as one included in the parent build.
     */
    private static GradleInternal includedIn(GradleInternal gradle, GradleInternal parent) {
        // Every call is forwarded to gradle except getParent, which returns parent; exceptions
        // from forwarded calls arrive wrapped by reflection, and the proxy implements only
        // GradleInternal.
        return (GradleInternal) Proxy.newProxyInstance(ApplyTest.class.getClassLoader(), new Class<?>[] {GradleInternal.class},
            (proxy, method, args) -> method.getName().equals("getParent") ? parent : method.invoke(gradle, args));
    }

}
