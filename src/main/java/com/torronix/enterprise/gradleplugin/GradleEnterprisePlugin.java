/*
 * Entry point of the plugin whether it is applied to settings or to a project. apply adapts the
 * target to what PluginBootstrap needs: the build, the Gradle home, the plugin identity, the
 * versions of the running Gradle and this plugin, and callbacks that configure the root project
 * and all projects.
 */
package com.torronix.enterprise.gradleplugin;

import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.scan.plugin.internal.AllProjectsApplicator;
import com.torronix.scan.plugin.internal.PluginBootstrap;
import com.torronix.scan.plugin.internal.PluginFacade;
import com.torronix.scan.plugin.internal.ProjectConfigApplicator;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.ExtensionAware;
import org.gradle.api.plugins.PluginAware;
import org.gradle.util.GradleVersion;

/**
 * The plugin "com.torronix.enterprise", applied to settings or to a project.
 */
public class GradleEnterprisePlugin implements Plugin<Object> {

    public static final String ID = "com.torronix.enterprise";
    public static final String VERSION = "1.0.0";

    @Override
    public void apply(Object target) {
        if (target instanceof Settings) {
            Gradle gradle = ((Settings) target).getGradle();
            // Applied to settings, the callbacks defer to Gradle's rootProject and allprojects
            // hooks.
            apply((Settings) target, gradle, gradle::rootProject, gradle::allprojects);
        } else {
            Project project = (Project) target;
            // Any target that is not Settings is cast to Project; there, both callbacks run the
            // action at once on that one project.
            apply(project, project.getGradle(), action -> action.execute(project), action -> action.execute(project));
        }
    }

    private static <T extends ExtensionAware & PluginAware> void apply(T target, Gradle gradle, ProjectConfigApplicator projectConfigApplicator, AllProjectsApplicator allProjectsApplicator) {
        PluginBootstrap.apply(
            target,
            PluginBootstrap.ApplicationType.FIRST_OF_FIRST,
            new BuildAgentToolVersion(GradleVersion.current().getVersion(), VERSION),
            gradle,
            gradle.getGradleHomeDir(),
            new PluginFacade(GradleEnterprisePlugin.class.getName(), ID),
            projectConfigApplicator,
            allProjectsApplicator
        );
    }

}
