/*
 * Gives code outside the plugin's service graph a view of the current build's services through
 * getBuild. The factory builds a lambda that resolves the PluginServiceRef on every call, so
 * nothing is cached and each default method reads live state. Lifecycle hooks move the build
 * through phases: root project evaluation, then task execution followed by a check-in to the
 * server. Nested BuildProvider views for the build cache and test acceleration reach the same
 * services through getBuild2, which the factory methods wire back to the outer getBuild.
 */
package com.torronix.develocity.agent.gradle.internal;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.enterprise.agent.buildcache.BuildCacheClient;
import com.torronix.enterprise.agent.checkin.BuildAgentCheckInCoordinator;
import com.torronix.enterprise.agent.checkin.CheckInRequest;
import com.torronix.enterprise.java.http.HttpHeader;
import com.torronix.obfuscation.Keep;
import com.torronix.obfuscation.KeepMethodNames;
import com.torronix.obfuscation.KeepName;
import com.torronix.scan.agent.common.config.ServiceConnectionSettings;
import com.torronix.scan.agent.common.config.TestAccelerationEndpoint;
import com.torronix.scan.agent.common.config.TestAccelerationSource;
import com.torronix.scan.agent.common.config.UserSpecifiedHeaders;
import com.torronix.scan.agent.common.config.UserSpecifiedHeadersResolver;
import com.torronix.scan.plugin.internal.PreviousBuildHandler;
import com.torronix.scan.plugin.internal.auth.accesskey.AccessKeyProvisioner;
import com.torronix.scan.plugin.internal.feature.config.TestAccelerationConfig;
import com.torronix.scan.plugin.internal.feature.details.TestAccelerationDetails;
import com.torronix.scan.plugin.internal.feedback.FeedbackReporter;
import com.torronix.scan.plugin.internal.feedback.TestAccelerationRecorder;
import com.torronix.scan.plugin.internal.service.BuildLifecycle;
import com.torronix.scan.plugin.internal.service.BuildServices;
import com.torronix.scan.plugin.internal.service.PluginServiceRef;
import com.torronix.scan.plugin.internal.settings.server.connection.ConnectionPurpose;
import com.torronix.scan.plugin.internal.settings.testacceleration.mode.TestAccelerationMode;
import com.torronix.scan.plugin.internal.settings.testacceleration.override.TestAccelerationOverride;

import java.util.List;

/**
 * Gives the extension implementation access to the plugin's build state.
 */
@Keep
@KeepName
@KeepMethodNames
public interface StateAccess {

    String EXTENSION_NAME = "develocityStateAccess";

    /**
     * The lambda implements getBuild, the only abstract method, and calls pluginServiceRef.get()
     * each time, so the services are looked up when used, not when this object is created.
     */
    static StateAccess create(PluginServiceRef pluginServiceRef) {
        return () -> pluginServiceRef.get().getBuild();
    }

    BuildServices getBuild();

    default DevelocityLazyConfiguration getLazyConfiguration() {
        return getBuild().state.extension.lazyConfiguration;
    }

    default BuildAgentCheckInCoordinator getBuildAgentCheckInCoordinator() {
        return getBuild().getBuildAgentCheckInCoordinator();
    }

    /**
     * Records the request in two places, the shared build state flag and the build options, which
     * are kept on different objects.
     */
    default void willExecutePublishPrevious() {
        getBuild().state.publishPreviousRequested = true;
        getBuild().buildOptions.requestPublishPrevious();
    }

    default FeedbackReporter getFeedbackReporter() {
        return getBuild().feedbackReporter;
    }

    default PreviousBuildHandler getPreviousBuildHandler() {
        return getBuild().previousBuildHandler;
    }

    default AccessKeyProvisioner getAccessKeyProvisioner() {
        return getBuild().accessKeyProvisioner;
    }

    default boolean isAutoApplied() {
        return getBuild().autoApplied;
    }

    /**
     * The listener is notified, and the root project fetched, before the lifecycle enters
     * ROOT_PROJECT_EVALUATED.
     */
    default void rootProjectAfterEvaluate() {
        getBuild().projectEvaluationListener.rootProjectEvaluated(getBuild().rootProject.get());
        getBuild().state.lifecycle.enter(BuildLifecycle.Phase.ROOT_PROJECT_EVALUATED);
    }

    /**
     * Resolves connection settings for the CHECK_IN purpose from the lazy connection
     * configuration. A false result from the coordinator is only logged at debug level with a
     * message about repeated attempts; no exception is raised and the build continues.
     */
    default void initiateEdgeCheckIn() {
        ServiceConnectionSettings serverConnectionSettings = getLazyConfiguration().connection.asConnectionSettings().forPurpose(ConnectionPurpose.CHECK_IN);
        // Only checkInRequired true with publicServer false reaches a check-in; for example
        // checkInRequired true with publicServer true is skipped with a debug message.
        if (!serverConnectionSettings.checkInRequired || serverConnectionSettings.publicServer) {
            getFeedbackReporter().debug("Skipping check-in to Develocity server as it is not necessary or the server is a public one.");
        } else {
            CheckInRequest checkIn = new CheckInRequest(serverConnectionSettings);
            if(!getBuildAgentCheckInCoordinator().checkIn(checkIn)) {
                getFeedbackReporter().debug("Multiple attempts to check-in to Develocity server were made.");
            }
        }
    }

    /**
     * Enters TASK_EXECUTION first, so the lifecycle already reports task execution when the
     * check-in request is made.
     */
    default void projectsEvaluated() {
        getBuild().state.lifecycle.enter(BuildLifecycle.Phase.TASK_EXECUTION);
        initiateEdgeCheckIn();
    }

    /**
     * Minimal view over the build services: implementers supply only getBuild2, and the defaults
     * derive the lazy configuration and the check-in coordinator from it.
     */
    interface BuildProvider {

        BuildServices getBuild2();

        default DevelocityLazyConfiguration getLazyConfiguration2() {
            return getBuild2().state.extension.lazyConfiguration;
        }

        default BuildAgentCheckInCoordinator getBuildAgentCheckInCoordinator2() {
            return getBuild2().getBuildAgentCheckInCoordinator();
        }

    }

    interface BuildCacheAccess extends BuildProvider {


        /**
         * Uses the same lazy connection configuration as the check-in, resolved for the
         * BUILD_CACHE purpose instead.
         */
        default ServiceConnectionSettings getBuildCacheSettings() {
            return getLazyConfiguration2().connection.asConnectionSettings().forPurpose(ConnectionPurpose.BUILD_CACHE);
        }

        default BuildCacheClient getBuildCacheClient() {
            return getBuild2().buildCacheClient;
        }

    }

    /**
     * Each call returns a new view whose getBuild2 delegates to this object's getBuild, so it
     * reads the same live services.
     */
    default BuildCacheAccess getBuildCache() {
        return new BuildCacheAccess() {
            @Override
            public BuildServices getBuild2() {
                return StateAccess.this.getBuild();
            }
        };
    }

    interface TestAccelerationAccess extends BuildProvider {

        default TestAccelerationConfig getTestAccelerationConfig() {
            return getBuild2().testAcceleration.config;
        }

        default TestAccelerationDetails getTestAccelerationDetails() {
            return getBuild2().testAcceleration.details;
        }

        default boolean isTestAccelerationEnabled() {
            return getBuild2().settings.testAccelerationEnabled().get();
        }

        /**
         * Active when the override is YES; when it is UNSPECIFIED, active if the mode is ALWAYS,
         * explicit activation is not required, or the build was explicitly activated. Any other
         * override gives false without reading settings. Example: UNSPECIFIED, mode not ALWAYS,
         * activation required but not given, so false.
         */
        default boolean isTestAccelerationActive() {
            TestAccelerationOverride testAccelerationOverride = getBuild2().buildOptions.getTestAccelerationOverride();
            return testAccelerationOverride == TestAccelerationOverride.YES || (testAccelerationOverride == TestAccelerationOverride.UNSPECIFIED && (getBuild2().settings.testAccelerationMode().get() == TestAccelerationMode.ALWAYS || !getBuild2().settings.requiresExplicitActivation().get() || getBuild2().settings.isExplicitlyActivated()));
        }

        /**
         * Returns null instead of failing when the test acceleration server has no endpoint.
         */
        default String getTestAccelerationSourceUrl() {
            TestAccelerationEndpoint endpoint = getBuild2().settings.testAccelerationServer().getEndpoint();
            return endpoint == null ? null : endpoint.getUrl();
        }

        /**
         * Returns null when the test acceleration server has no source.
         */
        default String getTestAccelerationSourceName() {
            TestAccelerationSource source = getBuild2().settings.testAccelerationServer().getSource();
            return source == null ? null : source.name;
        }

        /**
         * Returns the header list obtained by resolving the user-specified HTTP headers from the
         * build settings, the same resolution getUserSpecifiedHeaders performs.
         */
        default List<HttpHeader> getTestAccelerationEntries() {
            return getBuild2().settings.userSpecifiedHeaders().resolve().getHeaders();
        }

        default String getTestAccelerationKey() {
            return getBuild2().settings.testAccelerationServer().getKey();
        }

        default boolean isTestAccelerationCached() {
            return getBuild2().settings.testAccelerationServer().isCached();
        }

        default ServiceConnectionSettings getTestAccelerationSettings() {
            return getLazyConfiguration2().connection.asConnectionSettings().forPurpose(ConnectionPurpose.TEST_ACCELERATION);
        }

        default TestAccelerationRecorder getTestAccelerationRecorder() {
            return getBuild2().getTestAccelerationRecorder();
        }

    }

    /**
     * Like getBuildCache, a new view per call, wired back to this object's getBuild.
     */
    default TestAccelerationAccess getTestAcceleration() {
        return new TestAccelerationAccess() {
            @Override
            public BuildServices getBuild2() {
                return StateAccess.this.getBuild();
            }
        };
    }

    default DeprecationCollector getDeprecationCollector() {
        return getBuild().getDeprecationCollector();
    }

    /**
     * Resolves the headers on every call; headers are added through the resolver returned by
     * getUserSpecifiedHeadersResolver.
     */
    default UserSpecifiedHeaders getUserSpecifiedHeaders() {
        return getBuild().settings.userSpecifiedHeaders().resolve();
    }

    default UserSpecifiedHeadersResolver getUserSpecifiedHeadersResolver() {
        return getBuild().settings.userSpecifiedHeaders();
    }

}
