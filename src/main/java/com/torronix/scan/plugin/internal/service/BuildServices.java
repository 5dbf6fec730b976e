/*
 * Holds the state and services of one build, all built from the shared lazy configuration. Test
 * acceleration settings come from system properties prefixed "develocity.testAcceleration.". The
 * config is read once when this object is created, while most Settings getters reread the
 * properties on each call. projectEvaluationListener records the root project's name and the
 * requested tasks in buildData. At the end of the build, buildFinished writes that data through
 * previousBuildHandler.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.develocity.agent.gradle.internal.DevelocityLazyConfiguration;
import com.torronix.enterprise.agent.buildcache.BuildCacheClient;
import com.torronix.enterprise.agent.checkin.BuildAgentCheckInCoordinator;
import com.torronix.enterprise.agent.config.UserHomeConfiguration;
import com.torronix.scan.agent.common.config.TestAccelerationEndpoint;
import com.torronix.scan.agent.common.config.TestAccelerationSource;
import com.torronix.scan.agent.common.config.UserSpecifiedHeadersResolver;
import com.torronix.scan.plugin.internal.PreviousBuildHandler;
import com.torronix.scan.plugin.internal.auth.accesskey.AccessKeyProvisioner;
import com.torronix.scan.plugin.internal.feature.config.TestAccelerationConfig;
import com.torronix.scan.plugin.internal.feature.details.TestAccelerationDetails;
import com.torronix.scan.plugin.internal.feedback.FeedbackReporter;
import com.torronix.scan.plugin.internal.feedback.TestAccelerationRecorder;
import com.torronix.scan.plugin.internal.settings.testacceleration.mode.TestAccelerationMode;
import com.torronix.scan.plugin.internal.settings.testacceleration.override.TestAccelerationOverride;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.gradle.api.Project;
import org.gradle.api.logging.Logging;

/**
 * The services and state of one build that the plugin serves.
 */
public final class BuildServices {

    /**
     * System properties that set up test acceleration; unset, it stays off.
     */
    private static final String TEST_ACCELERATION = "develocity.testAcceleration.";

    public final State state;
    public final BuildOptions buildOptions = new BuildOptions();
    public final FeedbackReporter feedbackReporter = new FeedbackReporter(Logging.getLogger("com.torronix.develocity"));
    public final PreviousBuildHandler previousBuildHandler;
    public final AccessKeyProvisioner accessKeyProvisioner;
    public volatile boolean autoApplied;
    /**
     * Returns null until RootBootstrapper replaces it with a supplier that reads the root project
     * from Gradle.
     */
    public volatile Supplier<Project> rootProject = () -> null;
    public final BuildCacheClient buildCacheClient = new BuildCacheClient();
    /**
     * Initialized before the constructor body runs, so the constructor's Settings and the recorder
     * below both see the same config and details.
     */
    public final TestAcceleration testAcceleration = new TestAcceleration();
    public final Settings settings;

    /**
     * What is kept of this build at its end, such as the root project and the requested tasks.
     */
    public final Map<String, Object> buildData = new ConcurrentHashMap<>();
    /**
     * Records the root project's name and the task names from the start parameter. buildFinished
     * treats the "rootProject" entry as the sign that there is data to keep.
     */
    public final ProjectEvaluationListener projectEvaluationListener = project -> {
        buildData.put("rootProject", project.getName());
        buildData.put("tasks", project.getGradle().getStartParameter().getTaskNames());
    };

    private final BuildAgentCheckInCoordinator buildAgentCheckInCoordinator = new BuildAgentCheckInCoordinator();
    /**
     * Field initializers run top to bottom, so testAcceleration above is already set here;
     * declaring this field before it would read null.
     */
    private final TestAccelerationRecorder testAccelerationRecorder = new TestAccelerationRecorder(testAcceleration.details);
    private final DeprecationCollector deprecationCollector;

    /**
     * The same lazy configuration backs the extension, the previous build handler and the access
     * key provisioner, so all of them read one connection setup.
     */
    public BuildServices(DevelocityLazyConfiguration lazyConfiguration, DeprecationCollector deprecationCollector, UserHomeConfiguration userHomeConfiguration, UserSpecifiedHeadersResolver userSpecifiedHeaders) {
        this.state = new State(new Extension(lazyConfiguration));
        this.deprecationCollector = deprecationCollector;
        this.previousBuildHandler = new PreviousBuildHandler(lazyConfiguration, userHomeConfiguration);
        this.accessKeyProvisioner = new AccessKeyProvisioner(lazyConfiguration, userHomeConfiguration);
        this.settings = new Settings(userSpecifiedHeaders, testAcceleration.config);
    }

    public BuildAgentCheckInCoordinator getBuildAgentCheckInCoordinator() {
        return buildAgentCheckInCoordinator;
    }

    public TestAccelerationRecorder getTestAccelerationRecorder() {
        return testAccelerationRecorder;
    }

    public DeprecationCollector getDeprecationCollector() {
        return deprecationCollector;
    }

    /**
     * Keeps the data of this build for a later publication, unless this build publishes the
     * previous one.
     */
    public void buildFinished(Throwable failure) {
        // Keeps data only if neither publish request is set and the listener has recorded a root
        // project. For example, with no request, "rootProject" present and a null failure, the
        // outcome is SUCCESS and the map is written.
        if (!state.publishPreviousRequested && !buildOptions.isPublishPreviousRequested() && buildData.containsKey("rootProject")) {
            buildData.put("outcome", failure == null ? "SUCCESS" : "FAILED");
            previousBuildHandler.keep(buildData);
        }
    }

    /**
     * Prefixes the name, so "url" reads develocity.testAcceleration.url. System.getProperty runs
     * on every call, so a changed property is seen by the next call.
     */
    private static String setting(String name, String defaultValue) {
        return System.getProperty(TEST_ACCELERATION + name, defaultValue);
    }

    /**
     * Has a single method, so the listener above can be a lambda.
     */
    public interface ProjectEvaluationListener {
        void rootProjectEvaluated(Project rootProject);
    }

    public static final class State {
        public final Extension extension;
        public final BuildLifecycle lifecycle = new BuildLifecycle();
        /**
         * Either this flag or the one in BuildOptions stops buildFinished from keeping data.
         */
        public volatile boolean publishPreviousRequested;

        State(Extension extension) {
            this.extension = extension;
        }
    }

    public static final class Extension {
        public final DevelocityLazyConfiguration lazyConfiguration;

        Extension(DevelocityLazyConfiguration lazyConfiguration) {
            this.lazyConfiguration = lazyConfiguration;
        }
    }

    public static final class BuildOptions {
        private volatile boolean publishPreviousRequested;

        public void requestPublishPrevious() {
            // Nothing in this class clears the flag once it is set.
            publishPreviousRequested = true;
        }

        public boolean isPublishPreviousRequested() {
            return publishPreviousRequested;
        }

        public TestAccelerationOverride getTestAccelerationOverride() {
            // The property must name a TestAccelerationOverride constant exactly, case included,
            // or valueOf throws IllegalArgumentException. Unset gives UNSPECIFIED.
            return TestAccelerationOverride.valueOf(setting("override", "UNSPECIFIED"));
        }
    }

    public static final class TestAcceleration {
        /**
         * Read once at construction. An unset url or source leaves the endpoint or source null.
         * cached is true only for "true" in any letter case, so "yes" gives false.
         */
        public final TestAccelerationConfig config = new TestAccelerationConfig(
            setting("url", null) == null ? null : new TestAccelerationEndpoint(setting("url", null)),
            setting("source", null) == null ? null : new TestAccelerationSource(setting("source", null)),
            setting("key", null),
            Boolean.parseBoolean(setting("cached", "false"))
        );
        public final TestAccelerationDetails details = new TestAccelerationDetails();
    }

    public static final class Settings {
        private final UserSpecifiedHeadersResolver userSpecifiedHeaders;
        private final TestAccelerationConfig testAccelerationServer;

        Settings(UserSpecifiedHeadersResolver userSpecifiedHeaders, TestAccelerationConfig testAccelerationServer) {
            this.userSpecifiedHeaders = userSpecifiedHeaders;
            this.testAccelerationServer = testAccelerationServer;
        }

        public Supplier<Boolean> testAccelerationEnabled() {
            // Reread on each get call; unset gives false.
            return () -> Boolean.parseBoolean(setting("enabled", "false"));
        }

        public Supplier<TestAccelerationMode> testAccelerationMode() {
            // Reread on each get call. The value must match a TestAccelerationMode constant
            // exactly, or valueOf throws; unset gives ON_DEMAND.
            return () -> TestAccelerationMode.valueOf(setting("mode", "ON_DEMAND"));
        }

        public Supplier<Boolean> requiresExplicitActivation() {
            // Reread on each get call; unset gives true.
            return () -> Boolean.parseBoolean(setting("requiresExplicitActivation", "true"));
        }

        public boolean isExplicitlyActivated() {
            // Read immediately rather than deferred like the suppliers above; unset gives false.
            return Boolean.parseBoolean(setting("activate", "false"));
        }

        public TestAccelerationConfig testAccelerationServer() {
            // This is the same object as testAcceleration.config, fixed at construction.
            return testAccelerationServer;
        }

        public UserSpecifiedHeadersResolver userSpecifiedHeaders() {
            return userSpecifiedHeaders;
        }
    }

}
