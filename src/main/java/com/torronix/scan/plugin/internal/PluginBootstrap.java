/*
 * Wires the plugin into a Gradle build when it is applied to a settings or project target. apply
 * first builds a deprecation collector and a PluginResult. A root build goes through either the
 * multi or the root bootstrapper and gets its services unless the bootstrap returns a rejection
 * message; a nested build gets only locally built services. initializePlugin then stores the
 * StateAccess on the Gradle object, registers the configuration extensions, build cache services
 * and test acceleration setup, and queues work in a CallbackRegistry. registerCallbacks runs last
 * and hooks each registry list into Gradle's project, projects-evaluated and task graph events,
 * reading the lists only when those events fire.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;
import com.torronix.develocity.agent.common.deprecation.DeprecationSource;
import com.torronix.develocity.agent.common.deprecation.PluginDeprecationCollector;
import com.torronix.develocity.agent.gradle.DevelocityConfiguration;
import com.torronix.develocity.agent.gradle.buildcache.DevelocityBuildCache;
import com.torronix.develocity.agent.gradle.internal.DevelocityConfigurationImpl;
import com.torronix.develocity.agent.gradle.internal.DevelocityConfigurationInternal;
import com.torronix.develocity.agent.gradle.internal.DevelocityLazyConfiguration;
import com.torronix.develocity.agent.gradle.internal.StateAccess;
import com.torronix.develocity.agent.gradle.internal.buildcache.DevelocityBuildCacheServiceFactory;
import com.torronix.develocity.agent.gradle.internal.publish.BuildScanPublishPreviousTask;
import com.torronix.develocity.agent.gradle.internal.publish.ProvisionDevelocityKeyTask;
import com.torronix.develocity.agent.gradle.internal.scan.ActiveBuildScanConfiguration;
import com.torronix.develocity.agent.gradle.internal.scan.BuildScanConfigurationInternal;
import com.torronix.develocity.agent.gradle.internal.scan.InactiveBuildScanConfiguration;
import com.torronix.develocity.agent.gradle.internal.support.GradleExtras;
import com.torronix.develocity.agent.gradle.internal.support.GradleFeatures;
import com.torronix.develocity.agent.gradle.internal.support.ProviderServices;
import com.torronix.enterprise.agent.config.UserHomeConfiguration;
import com.torronix.enterprise.gradleplugin.GradleEnterpriseBuildCache;
import com.torronix.enterprise.gradleplugin.GradleEnterpriseExtension;
import com.torronix.enterprise.gradleplugin.internal.buildcache.GradleEnterpriseBuildCacheServiceFactory;
import com.torronix.enterprise.gradleplugin.internal.extension.ActiveBuildScanBridge;
import com.torronix.enterprise.gradleplugin.internal.extension.BuildScanExtensionAdapter;
import com.torronix.enterprise.gradleplugin.internal.extension.DefaultGradleEnterpriseExtension;
import com.torronix.enterprise.gradleplugin.internal.extension.GradleEnterpriseConfigurationAdapter;
import com.torronix.enterprise.gradleplugin.internal.extension.GradleEnterpriseExtensionInternal;
import com.torronix.enterprise.gradleplugin.internal.extension.InactiveBuildScanBridge;
import com.torronix.enterprise.gradleplugin.testacceleration.internal.task.TestAccelerationTasks;
import com.torronix.enterprise.java.Preconditions;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.scan.agent.common.config.UserSpecifiedHeadersResolver;
import com.torronix.scan.agent.common.headers.UserSpecifiedHeadersTracker;
import com.torronix.scan.plugin.BuildScanExtension;
import com.torronix.scan.plugin.internal.bootstrap.BootstrapResult;
import com.torronix.scan.plugin.internal.bootstrap.RootBootstrapper;
import com.torronix.scan.plugin.internal.logging.DeprecationLogger;
import com.torronix.scan.plugin.internal.multi.MultiBootstrapper;
import com.torronix.scan.plugin.internal.provisioning.ProvisionGradleEnterpriseKeyTask;
import com.torronix.scan.plugin.internal.service.ConfigurationInputTracker;
import com.torronix.scan.plugin.internal.service.ConfigurationInputTrackers;
import com.torronix.scan.plugin.internal.service.PluginServiceFactory;
import com.torronix.scan.plugin.internal.service.input.ConfigurationInputTrackerState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.execution.TaskExecutionGraphListener;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.plugins.PluginAware;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;
import org.gradle.api.specs.Specs;
import org.gradle.internal.enterprise.GradleEnterprisePluginRequiredServices;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class PluginBootstrap {

    private PluginBootstrap() {
    }

    /**
     * The type bound accepts any target that can hold both extensions and plugins, which covers
     * Settings and Project. The deprecation collector is created before the result because the
     * result's services are built with it. The replacement warning is then added to that same
     * collector before initializePlugin runs.
     */
    public static <T extends ExtensionAware & PluginAware> void apply(
        T applicationTarget,
        ApplicationType applicationType,
        BuildAgentToolVersion buildAgentVersion,
        Gradle gradle,
        File gradleInstallation,
        PluginFacade pluginFacade,
        ProjectConfigApplicator projectConfigApplicator,
        AllProjectsApplicator allProjectsApplicator
    ) {
        // Runs before any Gradle service is looked up or any callback is queued, so if it throws,
        // nothing below runs.
        PluginPreconditions.check();

        GradleServices gradleServices = GradleServices.of(gradle);
        // A single ProviderServices, built from Gradle's object and provider factories, is shared
        // by every configuration, bridge and adapter object created below.
        ProviderServices providerServices = new ProviderServices(
            gradleServices.get(ObjectFactory.class),
            gradleServices.get(ProviderFactory.class)
        );

        // One registry per application. Every later step appends actions here instead of
        // registering with Gradle directly.
        CallbackRegistry callbackRegistry = new CallbackRegistry();
        DeprecationCollector deprecationCollector = createDeprecationCollector(gradle, pluginFacade, applicationType, callbackRegistry);
        PluginResult pluginResult = createApplicationResult(
            buildAgentVersion,
            gradle,
            gradleInstallation,
            pluginFacade,
            applicationTarget.getExtensions(),
            applicationType,
            gradleServices,
            providerServices,
            deprecationCollector
        );
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case. Example: with the property unset and a state that is not auto-applied,
        // one warning naming pluginFacade.displayName is added; setting the property to "true", or
        // an auto-applied state, suppresses it.
        if (!Boolean.getBoolean("com.torronix.develocity.applied-deprecated-plugin") && !pluginResult.isAutoApplied()) {
            deprecationCollector.addWarning(String.format("- The \"%s\" plugin has been replaced by \"com.torronix.develocity\"", pluginFacade.displayName));
        }

        initializePlugin(
            applicationTarget,
            buildAgentVersion,
            gradle,
            pluginFacade,
            projectConfigApplicator,
            allProjectsApplicator,
            gradleServices,
            providerServices,
            pluginResult,
            callbackRegistry
        );
    }

    /**
     * Nested builds take the simple path and get rootBuild false. Root builds build a
     * PluginServiceFactory and run one bootstrapper. Their result always has rootBuild true, but
     * it carries the rejection message when bootstrap refused, which makes isActiveRootBuild false
     * for that result.
     */
    private static PluginResult createApplicationResult(
        BuildAgentToolVersion buildAgentVersion,
        Gradle gradle,
        File gradleInstallation,
        PluginFacade facade,
        ExtensionContainer projectExtensions,
        ApplicationType initType,
        GradleServices gradleServices,
        ProviderServices providerServices,
        DeprecationCollector deprecationCollector
    ) {
        // The Gradle user home is used on both paths: by the factory here and by the fallback
        // UserHomeConfiguration in createServices.
        File userHome = gradle.getGradleUserHomeDir();

        if (!isRootBuild(gradle)) {
            return createSimpleResult(initType, gradleServices, providerServices, deprecationCollector, userHome, facade);
        }

        // The same tracker instance goes to both the lazy configuration and the service factory.
        // The fallback path in createServices passes a ConfigurationInputTrackerState to
        // DevelocityLazyConfiguration.create instead.
        UserSpecifiedHeadersTracker userSpecifiedHeadersTracker = new UserSpecifiedHeadersTracker();
        DevelocityLazyConfiguration lazyConfiguration = DevelocityLazyConfiguration.create(providerServices, deprecationCollector, userSpecifiedHeadersTracker);
        PluginServiceFactory pluginServiceFactory = new PluginServiceFactory(
            buildAgentVersion,
            facade,
            gradle.getGradleHomeDir(),
            userHome,
            Optional.ofNullable(System.getProperty("user.home")).map(File::new).orElse(null),
            gradleInstallation,
            initType.multi,
            lazyConfiguration,
            deprecationCollector,
            userSpecifiedHeadersTracker);
        // Multi applications use MultiBootstrapper, which needs the target's extension container
        // (requireNonNull rejects null) and a flag that is true only for FIRST_OF_MULTI.
        // FIRST_OF_FIRST uses RootBootstrapper, which takes the tool and agent versions as
        // separate arguments.
        BootstrapResult bootstrapResult = initType.multi
            ? MultiBootstrapper.bootstrap(buildAgentVersion, gradleServices, Objects.requireNonNull(projectExtensions), initType == ApplicationType.FIRST_OF_MULTI, pluginServiceFactory, deprecationCollector)
            : RootBootstrapper.bootstrap(gradle, gradleServices, buildAgentVersion.toolVersion, buildAgentVersion.agentVersion, pluginServiceFactory, deprecationCollector);
        String rejectedMessage = bootstrapResult.rejectedMessage();
        // On rejection the bootstrap services are not used. Fallback services are built the same
        // way as for a nested build, and the message is kept as unsupportedMessage so that
        // createBuildScanConfiguration logs it and returns an inactive configuration.
        if (rejectedMessage != null) {
            StateAccess stateAccess = createServices(facade, userHome, gradleServices, deprecationCollector, providerServices);
            return new PluginResult(initType, stateAccess, rejectedMessage, true);
        } else {
            return new PluginResult(initType, StateAccess.create(bootstrapResult.services()), null, true);
        }
    }

    /**
     * The result has no message and rootBuild false, so isSupported is true but isActiveRootBuild
     * is false. Inactive configurations are used and the after-evaluate edge check-in is queued.
     */
    private static PluginResult createSimpleResult(
        ApplicationType initType,
        GradleServices gradleServices,
        ProviderServices providerServices,
        DeprecationCollector deprecationCollector,
        File userHome,
        PluginFacade facade
    ) {
        StateAccess stateAccess = createServices(facade, userHome, gradleServices, deprecationCollector, providerServices);
        return new PluginResult(initType, stateAccess, null, false);
    }

    /**
     * Builds the fallback service set: a lazy configuration fed by a tracker state, plus a
     * UserHomeConfiguration read inside withConfigurationInputTrackingDisabled. A separate tracker
     * instance performs that read.
     */
    private static PluginServices createServices(PluginFacade facade, File userHome, GradleServices gradleServices, DeprecationCollector deprecationCollector, ProviderServices providerServices) {
        ConfigurationInputTrackerState configurationInputTrackerState = new ConfigurationInputTrackerState(createConfigurationInputTracker(gradleServices));
        DevelocityLazyConfiguration lazyConfiguration = DevelocityLazyConfiguration.create(providerServices, deprecationCollector, configurationInputTrackerState);
        UserHomeConfiguration userHomeConfiguration = createConfigurationInputTracker(gradleServices)
            .withConfigurationInputTrackingDisabled(() -> new InputTrackingSupplier(userHome, deprecationCollector).get());

        return new PluginServices(lazyConfiguration, deprecationCollector, userHomeConfiguration, configurationInputTrackerState, new DeprecationLogger(pluginLogger(facade), false));
    }

    /**
     * Gradle's required services are used when GradleFeatures reports them available. Otherwise an
     * anonymous tracker just runs the supplier, so callers can wrap work the same way on either
     * path.
     */
    private static ConfigurationInputTracker createConfigurationInputTracker(GradleServices gradleServices) {
        return GradleFeatures.hasRequiredServices()
            ? ConfigurationInputTrackers.from(gradleServices.get(GradleEnterprisePluginRequiredServices.class))
            : new ConfigurationInputTracker() {
            @Override
            public <T> T withConfigurationInputTrackingDisabled(Supplier<T> action) {
                return action.get();
            }
        };
    }

    /**
     * Reads the collector from the root build's registered state. Both a missing state and any
     * Throwable raised by the lookup fall back to an UnavailableDeprecationCollector; the
     * Throwable is also logged as a warning.
     */
    private static DeprecationCollector lookupDeprecationCollector(Gradle gradle, PluginFacade facade, ApplicationType initType) {
        RootBuildState rootBuildState = RootBuildState.of(gradle, initType);
        try {
            StateAccess stateAccess = rootBuildState.lookupStateAccess();
            if (stateAccess != null) {
                return stateAccess.getDeprecationCollector();
            }
        } catch (Throwable e) {
            pluginLogger(facade).warn("Failed to lookup root build state for reporting deprecations", e);
        }
        return new UnavailableDeprecationCollector(DeprecationSource.GRADLE_PLUGIN);
    }

    /**
     * A root build owns a PluginDeprecationCollector directly. A nested build gets a
     * LocalDeprecationCollector at once, and the root's collector, or the unavailable fallback, is
     * only looked up later in an after-evaluate action and handed to record.
     */
    private static DeprecationCollector createDeprecationCollector(Gradle gradle, PluginFacade facade, ApplicationType initType, CallbackRegistry callbackRegistry) {
        if (isRootBuild(gradle)) {
            return new PluginDeprecationCollector(DeprecationSource.GRADLE_PLUGIN);
        }
        LocalDeprecationCollector deprecationBridge = new LocalDeprecationCollector();
        callbackRegistry.afterEvaluateActions.add(project -> {
            DeprecationCollector deprecationCollector = lookupDeprecationCollector(gradle, facade, initType);
            deprecationBridge.record(deprecationCollector);
        });
        return deprecationBridge;
    }

    /**
     * Gradle reports no parent only for the top-level build; included and nested builds have one.
     */
    private static boolean isRootBuild(Gradle gradle) {
        return gradle.getParent() == null;
    }

    /**
     * Active root builds get the lifecycle callbacks and the three plugin tasks. Any other result
     * only queues initiateEdgeCheckIn. registerCallbacks comes last so that it connects every list
     * filled by the steps above.
     */
    private static <T extends ExtensionAware & PluginAware> void initializePlugin(
        T applicationTarget,
        BuildAgentToolVersion buildAgentVersion,
        Gradle gradle,
        PluginFacade pluginFacade,
        ProjectConfigApplicator projectConfigApplicator,
        AllProjectsApplicator allProjectsApplicator,
        GradleServices gradleServices,
        ProviderServices providerServices,
        PluginResult pluginResult,
        CallbackRegistry callbackRegistry
    ) {
        // The name carries the application type's suffix, so a SECOND_OF_MULTI registration sits
        // beside the primary one instead of replacing it.
        registerStateAccess(pluginResult.type, gradle, pluginResult.stateAccess);

        registerExtensions(applicationTarget, pluginFacade, providerServices, pluginResult, callbackRegistry);

        // Build cache types can only be registered through Settings.getBuildCache, so project
        // targets skip this step.
        if (applicationTarget instanceof Settings) {
            registerBuildCacheServices((Settings) applicationTarget);
        }

        // The flag is true only when TestAccelerationSupport accepts this agent version and these
        // Gradle services, and GradleFeatures does not report test acceleration as enabled.
        TestAccelerationTasks.configure(
            applicationTarget,
            pluginResult,
            TestAccelerationSupport.isSupported(buildAgentVersion, gradleServices) && !GradleFeatures.isTestAccelerationEnabled(),
            gradle,
            callbackRegistry
        );

        if (pluginResult.isActiveRootBuild()) {
            addBuildLifecycleCallbacks(callbackRegistry, pluginResult.stateAccess);
            createPluginTasks(callbackRegistry, pluginResult.type, pluginResult.stateAccess);
        } else {
            // Inactive results, from nested builds or a rejected bootstrap, call
            // initiateEdgeCheckIn after each project that the applicator passes is evaluated.
            callbackRegistry.afterEvaluateActions.add(project -> pluginResult.stateAccess.initiateEdgeCheckIn());
        }

        registerCallbacks(gradle, projectConfigApplicator, allProjectsApplicator, callbackRegistry);
    }

    /**
     * On a Settings target, both extensions are created once on the settings object, and the
     * registrars are then replaced with versions that add those same instances to the project. The
     * settings and the root project therefore share one configuration object. On a Project target,
     * each registrar call creates fresh instances.
     */
    private static <T extends ExtensionAware & PluginAware> void registerExtensions(
        T applicationTarget,
        PluginFacade pluginFacade,
        ProviderServices providerServices,
        PluginResult state,
        CallbackRegistry callbackRegistry
    ) {
        // Example: with SECOND_OF_MULTI, "gradleEnterprise" becomes "gradleEnterpriseSecondary";
        // the two primary types keep the bare names.
        String develocityExtensionName = state.type.withSuffix(DevelocityConfigurationInternal.EXTENSION_NAME);
        DevelocityExtensionRegistrar develocityExtensionRegistrar = createDevelocityExtensionRegistrar(
            develocityExtensionName,
            state,
            pluginFacade,
            callbackRegistry,
            providerServices,
            state.stateAccess.getUserSpecifiedHeadersResolver()
        );

        String gradleEnterpriseExtensionName = state.type.withSuffix("gradleEnterprise");
        GradleEnterpriseExtensionRegistrar gradleEnterpriseExtensionRegistrar = createGradleEnterpriseExtensionRegistrar(
            gradleEnterpriseExtensionName,
            state,
            providerServices
        );

        if (applicationTarget instanceof Settings) {
            // This first add creates the configuration on settings and, for active root builds,
            // queues lazyConfiguration.initialize. The replacement registrar does neither, so
            // initialize is queued only once.
            DevelocityConfigurationInternal develocityConfiguration = develocityExtensionRegistrar.add(applicationTarget);
            develocityExtensionRegistrar = new DevelocityExtensionRegistrar() {
                @Override
                public DevelocityConfigurationInternal add(ExtensionAware target) {
                    target.getExtensions().add(
                        DevelocityConfiguration.class,
                        develocityExtensionName,
                        develocityConfiguration
                    );
                    return develocityConfiguration;
                }
            };
            GradleEnterpriseExtensionInternal gradleEnterpriseExtension = gradleEnterpriseExtensionRegistrar.add(
                applicationTarget, develocityConfiguration
            );
            gradleEnterpriseExtensionRegistrar = new GradleEnterpriseExtensionRegistrar() {
                @Override
                public GradleEnterpriseExtensionInternal add(ExtensionAware target, DevelocityConfigurationInternal config) {
                    // addRootProjectExtensions passes in the instance returned by the replaced
                    // configuration registrar, which is the captured one, so the check holds on
                    // that path.
                    Preconditions.checkState(
                        develocityConfiguration == config,
                        () -> "GradleEnterpriseExtension must be created with same instance of DevelocityConfiguration"
                    );
                    target.getExtensions().add(
                        GradleEnterpriseExtension.class,
                        gradleEnterpriseExtensionName,
                        gradleEnterpriseExtension
                    );
                    return gradleEnterpriseExtension;
                }
            };
        }

        // Registration on the project is deferred to a before-evaluate action rather than done
        // now.
        addRootProjectExtensions(
            develocityExtensionRegistrar,
            gradleEnterpriseExtensionRegistrar,
            callbackRegistry,
            state.type
        );
    }

    private static void registerStateAccess(ApplicationType initType, Gradle gradle, StateAccess stateAccess) {
        GradleExtras.of(gradle).add(initType.withSuffix(StateAccess.EXTENSION_NAME), stateAccess);
    }

    /**
     * Each list is iterated when its hook fires, not now, so an action appended before the hook
     * fires still runs. Before-evaluate actions run inside the applicator's callback for each
     * project it supplies, and that same callback then adds one afterEvaluate hook for the
     * project.
     */
    private static void registerCallbacks(
        Gradle gradle,
        ProjectConfigApplicator projectConfigApplicator,
        AllProjectsApplicator allProjectsApplicator,
        CallbackRegistry callbackRegistry
    ) {
        projectConfigApplicator.apply(project -> {
            for (Action<? super Project> action : callbackRegistry.beforeEvaluateActions) {
                action.execute(project);
            }
            project.afterEvaluate(p -> {
                // After-evaluate actions run in insertion order. For a nested build, the
                // deprecation lookup queued in createDeprecationCollector therefore runs before
                // the edge check-in queued later in initializePlugin.
                for (Action<? super Project> action : callbackRegistry.afterEvaluateActions) {
                    action.execute(p);
                }
            });
        });

        allProjectsApplicator.allProjects(project -> {
            for (Action<? super Project> action : callbackRegistry.allProjectsActions) {
                action.execute(project);
            }
        });

        gradle.projectsEvaluated(g -> {
            // Order depends on the target. On Settings, lazyConfiguration.initialize is queued
            // during registerExtensions, ahead of stateAccess.projectsEvaluated. On a Project
            // target, it is queued only when the before-evaluate registrar runs, which places it
            // after stateAccess.projectsEvaluated.
            for (Action<? super Gradle> action : callbackRegistry.projectsEvaluatedActions) {
                action.execute(g);
            }
        });

        gradle.getTaskGraph().addTaskExecutionGraphListener(g -> {
            // One Gradle listener fans out to the registered listeners, including the task check
            // added by createPluginTasks.
            for (TaskExecutionGraphListener listener : callbackRegistry.taskGraphListeners) {
                listener.graphPopulated(g);
            }
        });
    }

    /**
     * Each cache configuration type is mapped to its own service factory, so a build can configure
     * either type in settings.
     */
    private static void registerBuildCacheServices(Settings settings) {
        settings.getBuildCache().registerBuildCacheService(GradleEnterpriseBuildCache.class, GradleEnterpriseBuildCacheServiceFactory.class);
        settings.getBuildCache().registerBuildCacheService(DevelocityBuildCache.class, DevelocityBuildCacheServiceFactory.class);
    }

    /**
     * Each call to the returned registrar creates a new build scan configuration and a new
     * DevelocityConfigurationImpl. That is why the Settings path calls it once and reuses the
     * result.
     */
    private static DevelocityExtensionRegistrar createDevelocityExtensionRegistrar(
        String develocityExtensionName,
        PluginResult state,
        PluginFacade pluginFacade,
        CallbackRegistry callbackRegistry,
        ProviderServices providerServices,
        UserSpecifiedHeadersResolver userSpecifiedHeadersResolver
    ) {
        return extensionAware -> {
            DevelocityLazyConfiguration lazyConfiguration = state.stateAccess.getLazyConfiguration();
            BuildScanConfigurationInternal buildScanConfiguration = createBuildScanConfiguration(state, pluginFacade, providerServices);
            // extensions.create instantiates DevelocityConfigurationImpl with the connection,
            // build scan configuration and headers resolver as constructor arguments, and
            // registers it under the public DevelocityConfiguration type. The cast exposes the
            // internal interface that the registrars return.
            DevelocityConfigurationInternal develocityConfiguration = (DevelocityConfigurationInternal) extensionAware.getExtensions().create(
                DevelocityConfiguration.class,
                develocityExtensionName,
                DevelocityConfigurationImpl.class,
                lazyConfiguration.connection,
                buildScanConfiguration,
                userSpecifiedHeadersResolver
            );
            if (state.isActiveRootBuild()) {
                // Deferred to projects-evaluated, and queued only for active root builds. Inactive
                // results never initialize the lazy configuration from here.
                callbackRegistry.projectsEvaluatedActions.add(gradle -> lazyConfiguration.initialize());
            }
            return develocityConfiguration;
        };
    }

    /**
     * Active root builds get a configuration backed by the state access. Otherwise, any
     * unsupported message is logged as a warning each time this runs: once on the Settings path,
     * and once per registrar call on a Project target.
     */
    private static BuildScanConfigurationInternal createBuildScanConfiguration(PluginResult state, PluginFacade pluginFacade, ProviderServices providerServices) {
        if (state.isActiveRootBuild()) {
            return providerServices.service(
                ActiveBuildScanConfiguration.class,
                state.stateAccess,
                providerServices
            );
        } else {
            if (state.unsupportedMessage != null) {
                pluginLogger(pluginFacade).warn(state.unsupportedMessage);
            }
            return providerServices.service(InactiveBuildScanConfiguration.class, providerServices);
        }
    }

    private static Logger pluginLogger(PluginFacade pluginFacade) {
        // The logger is named by the facade, so this file's warnings go out under the plugin's own
        // logger name.
        return Logging.getLogger(pluginFacade.loggerName);
    }

    /**
     * The bridge kind is chosen once, from isActiveRootBuild, when the registrar is built. The
     * deprecation collector is wrapped in a Provider rather than read now. Each add wraps a bridge
     * in a BuildScanExtensionAdapter, then in a GradleEnterpriseConfigurationAdapter, and finally
     * creates DefaultGradleEnterpriseExtension from that adapter.
     */
    private static GradleEnterpriseExtensionRegistrar createGradleEnterpriseExtensionRegistrar(
        String gradleEnterpriseExtensionName,
        PluginResult state,
        ProviderServices providerServices
    ) {
        Function<DevelocityConfigurationInternal, Object> geExtensionFactory = state.isActiveRootBuild()
            ? develocityConfiguration -> providerServices.service(ActiveBuildScanBridge.class, state.stateAccess, develocityConfiguration)
            : develocityConfiguration -> providerServices.service(InactiveBuildScanBridge.class, develocityConfiguration);
        Provider<DeprecationCollector> deprecationCollector = providerServices.provider(state.stateAccess::getDeprecationCollector);
        return (geTarget, develocityConfiguration) -> {
            GradleEnterpriseConfigurationAdapter geDevExtension = providerServices.service(
                GradleEnterpriseConfigurationAdapter.class,
                develocityConfiguration,
                providerServices.service(
                    BuildScanExtensionAdapter.class,
                    geExtensionFactory.apply(develocityConfiguration),
                    deprecationCollector
                )
            );
            // The cast lets callers reach getBuildScan through the internal interface.
            return (DefaultGradleEnterpriseExtension) geTarget.getExtensions().create(
                GradleEnterpriseExtension.class,
                gradleEnterpriseExtensionName,
                DefaultGradleEnterpriseExtension.class,
                geDevExtension,
                deprecationCollector
            );
        };
    }

    /**
     * Runs only for active root builds. rootProjectAfterEvaluate runs after each evaluated project
     * the applicator supplies, and projectsEvaluated runs when Gradle fires its single
     * projects-evaluated event.
     */
    private static void addBuildLifecycleCallbacks(CallbackRegistry callbackRegistry, StateAccess stateAccess) {
        callbackRegistry.afterEvaluateActions.add((Project project) -> stateAccess.rootProjectAfterEvaluate());
        callbackRegistry.projectsEvaluatedActions.add((Gradle gradle) -> stateAccess.projectsEvaluated());
    }

    /**
     * Registers three tasks, with suffixed names, on every project passed to the before-evaluate
     * actions. All three share one group, and Specs.SATISFIES_NONE makes the up-to-date check
     * always fail, so they run whenever requested. A graph listener then reports whether any of
     * them was scheduled.
     */
    private static void createPluginTasks(CallbackRegistry callbackRegistry, ApplicationType initType, StateAccess stateAccess) {
        final String provisionDevelocityAccessKey = initType.withSuffix("provisionDevelocityAccessKey");
        final String provisionGradleEnterpriseAccessKey = initType.withSuffix("provisionGradleEnterpriseAccessKey");
        final String buildScanPublishPrevious = initType.withSuffix("buildScanPublishPrevious");

        callbackRegistry.beforeEvaluateActions.add(project -> {
            Tasks.register(
                project.getTasks(),
                provisionDevelocityAccessKey,
                ProvisionDevelocityKeyTask.class,
                new Action<ProvisionDevelocityKeyTask>() {
                    @Override
                    public void execute(ProvisionDevelocityKeyTask task) {
                        task.setGroup("Develocity");
                        task.setDescription("Provisions a new access key for this build environment.");
                        task.getOutputs().upToDateWhen(Specs.SATISFIES_NONE);
                    }
                }
            );
            Tasks.register(
                project.getTasks(),
                provisionGradleEnterpriseAccessKey,
                ProvisionGradleEnterpriseKeyTask.class,
                new Action<ProvisionGradleEnterpriseKeyTask>() {
                    @Override
                    public void execute(ProvisionGradleEnterpriseKeyTask task) {
                        task.setGroup("Develocity");
                        task.setDescription("Provisions a new access key for this build environment.");
                        task.getOutputs().upToDateWhen(Specs.SATISFIES_NONE);
                    }
                }
            );
            Tasks.register(
                project.getTasks(),
                buildScanPublishPrevious,
                BuildScanPublishPreviousTask.class,
                new Action<BuildScanPublishPreviousTask>() {
                    @Override
                    public void execute(BuildScanPublishPreviousTask task) {
                        task.setGroup("Develocity");
                        task.setDescription("Publishes the data captured by the last build.");
                        task.getOutputs().upToDateWhen(Specs.SATISFIES_NONE);
                    }
                }
            );
        });
        callbackRegistry.taskGraphListeners.add(taskExecutionGraph -> {
            boolean isRequested = Stream.of(buildScanPublishPrevious, provisionGradleEnterpriseAccessKey, provisionDevelocityAccessKey)
                .anyMatch(s -> taskExecutionGraph.hasTask(":" + s));
            if (isRequested) {
                stateAccess.willExecutePublishPrevious();
            }
        });
    }

    /**
     * The configuration is added first because the second registrar wraps it. The buildScan
     * extension then exposes that wrapper's build scan object under the suffixed name, for example
     * "buildScanSecondary".
     */
    private static void addRootProjectExtensions(
        DevelocityExtensionRegistrar develocityExtensionRegistrar,
        GradleEnterpriseExtensionRegistrar gradleEnterpriseExtensionRegistrar,
        CallbackRegistry callbackRegistry,
        ApplicationType initType
    ) {
        callbackRegistry.beforeEvaluateActions.add(new Action<Project>() {
            @Override
            public void execute(Project project) {
                DevelocityConfigurationInternal develocityConfiguration = develocityExtensionRegistrar.add(project);
                GradleEnterpriseExtensionInternal gradleEnterpriseExtension = gradleEnterpriseExtensionRegistrar.add(project, develocityConfiguration);
                project.getExtensions().add(BuildScanExtension.class, initType.withSuffix("buildScan"), gradleEnterpriseExtension.getBuildScan());
            }
        });
    }

    /**
     * FIRST_OF_FIRST marks a single application, FIRST_OF_MULTI the primary of several, and
     * SECOND_OF_MULTI the secondary one. Only the secondary type adds a suffix, which keeps its
     * extension, task and state names apart from the primary ones.
     */
    public enum ApplicationType {

        FIRST_OF_FIRST(
            "",
            false,
            true
        ),
        FIRST_OF_MULTI(
            "",
            true,
            true
        ),
        SECOND_OF_MULTI(
            "Secondary",
            true,
            false
        );

        /**
         * Suffix appended to the extension, task and state identifiers of a given application.
         * <p>
         * The primary applications use no suffix.
         */
        private final String identifierSuffix;

        /**
         * Selects MultiBootstrapper over RootBootstrapper and is also passed to
         * PluginServiceFactory.
         */
        public final boolean multi;

        /**
         * True for the two types whose suffix is empty.
         */
        public final boolean primary;

        ApplicationType(String identifierSuffix, boolean multi, boolean primary) {
            this.identifierSuffix = identifierSuffix;
            this.multi = multi;
            this.primary = primary;
        }

        /**
         * Example: SECOND_OF_MULTI turns "buildScan" into "buildScanSecondary", while the other
         * two types return "buildScan" unchanged.
         */
        public String withSuffix(String identifier) {
            return identifier + identifierSuffix;
        }

    }

    /**
     * Cases: a root build with no message is active; a root build with a rejection message is
     * neither supported nor active; a nested build is supported but not active.
     */
    public static final class PluginResult {

        public final ApplicationType type;
        final StateAccess stateAccess;
        final String unsupportedMessage;
        private final boolean rootBuild;

        PluginResult(
            ApplicationType type,
            StateAccess stateAccess,
            String unsupportedMessage,
            boolean rootBuild
        ) {
            this.type = type;
            this.stateAccess = stateAccess;
            this.unsupportedMessage = unsupportedMessage;
            this.rootBuild = rootBuild;
        }

        boolean isActiveRootBuild() {
            return isSupported() && rootBuild;
        }

        public boolean isSupported() {
            return unsupportedMessage == null;
        }

        /**
         * Delegates to the state access; apply uses it to suppress the replacement warning.
         */
        public boolean isAutoApplied() {
            return stateAccess.isAutoApplied();
        }
    }

    /**
     * Plain lists filled while the plugin is applied and read by the hooks set up in
     * registerCallbacks. Within each list, actions run in insertion order.
     */
    public static final class CallbackRegistry {

        public final List<Action<? super Project>> beforeEvaluateActions = new ArrayList<>();
        public final List<Action<? super Project>> allProjectsActions = new ArrayList<>();
        public final List<Action<? super Project>> afterEvaluateActions = new ArrayList<>();
        final List<Action<? super Gradle>> projectsEvaluatedActions = new ArrayList<>();
        final List<TaskExecutionGraphListener> taskGraphListeners = new ArrayList<>();

    }

    /**
     * The Settings path swaps in an implementation that adds an existing instance instead of
     * creating one.
     */
    private interface DevelocityExtensionRegistrar {
        DevelocityConfigurationInternal add(ExtensionAware extensionAware);
    }

    /**
     * Implementations receive the configuration to wrap; the Settings replacement checks it is the
     * same instance as the one it captured.
     */
    private interface GradleEnterpriseExtensionRegistrar {
        GradleEnterpriseExtensionInternal add(ExtensionAware project, DevelocityConfigurationInternal develocityConfiguration);
    }

}
