/*
 * Emulates a command-line build on a ProjectBuilder project. If settings.gradle exists, it
 * evaluates that file with the plugin applied to the settings; otherwise it applies the plugin to
 * the project. It then evaluates build.gradle and fires the after-evaluate and projects-evaluated
 * events. Next it builds an execution plan from the requested task paths and runs each action of
 * each task in the graph in order. Any throwable from those steps becomes the result's failure,
 * and the plugin manager is told that the build finished either way.
 */
package com.torronix.example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.internal.GradleInternal;
import org.gradle.api.internal.SettingsInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.initialization.ScriptHandlerFactory;
import org.gradle.api.internal.properties.GradleProperties;
import org.gradle.execution.plan.ExecutionPlan;
import org.gradle.execution.plan.ExecutionPlanFactory;
import org.gradle.groovy.scripts.TextResourceScriptSource;
import org.gradle.initialization.SettingsFactory;
import org.gradle.initialization.SettingsState;
import org.gradle.internal.enterprise.core.GradleEnterprisePluginManager;
import org.gradle.internal.instantiation.InstantiatorFactory;
import org.gradle.internal.operations.notify.BuildOperationNotificationValve;
import org.gradle.internal.resource.StringTextResource;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * The example: does what {@code gradle <tasks>} does in a folder, with Gradle's ProjectBuilder in
 * place of a Gradle installation. Arguments: [-Dname=value...] folder [task...].
 */
public final class GradleRun {

    /**
     * Settings is null where the folder has no settings.gradle.
     */
    public record Result(ProjectInternal project, SettingsInternal settings, Throwable failure) {
    }

    public static void main(String[] args) {
        List<String> tasks = new ArrayList<>();
        File dir = null;
        for (String arg : args) {
            if (arg.startsWith("-D")) {
                // split with a limit of 2 keeps any later = in the value, so -Da=b=c sets a to
                // b=c, and -Dflag without = sets flag to true.
                String[] property = arg.substring(2).split("=", 2);
                System.setProperty(property[0], property.length > 1 ? property[1] : "true");
            } else if (dir == null) {
                dir = new File(arg);
            } else {
                tasks.add(arg);
            }
        }
        Throwable failure = run(dir, tasks).failure();
        if (failure != null) {
            failure.printStackTrace();
        }
        System.out.println(failure == null ? "BUILD SUCCESSFUL" : "BUILD FAILED");
        // Exits with 0 on success and 1 on failure.
        System.exit(failure == null ? 0 : 1);
    }

    public static Result run(File folder, List<String> tasks) {
        File dir = folder.getAbsoluteFile();
        // The gradle.user.home property wins; otherwise .gradle-user-home inside the folder keeps
        // each run's user home separate from the machine's own.
        File userHome = new File(System.getProperty("gradle.user.home", new File(dir, ".gradle-user-home").getPath()));
        ProjectInternal project = (ProjectInternal) ProjectBuilder.builder().withProjectDir(dir).withGradleUserHomeDir(userHome).build();
        GradleInternal gradle = project.getGradle();
        // Started before any plugin is applied, as in Builds.newBuild.
        gradle.getServices().get(BuildOperationNotificationValve.class).start();
        // Puts the requested tasks on the start parameter so that anything reading it sees them,
        // as in a real build.
        gradle.getStartParameter().setTaskNames(tasks);
        // Gives the project Gradle's built-in help tasks.
        project.getPluginManager().apply("org.gradle.help-tasks");
        Throwable failure = null;
        SettingsInternal settings = null;
        try {
            File settingsScript = new File(dir, "settings.gradle");
            if (settingsScript.isFile()) {
                // Creates settings with an empty script source; the real settings.gradle is
                // applied below, after the plugin, so that the script can use the develocity
                // extension the plugin adds.
                SettingsState settingsState = new SettingsFactory(gradle.getServices().get(InstantiatorFactory.class).decorateLenient(gradle.getServices()), gradle.getServices(), gradle.getServices().get(ScriptHandlerFactory.class)).createSettings(gradle, dir, new TextResourceScriptSource(new StringTextResource("settings", "")), gradle.getServices().get(GradleProperties.class), gradle.getStartParameter(), gradle.getClassLoaderScope());
                gradle.attachSettings(settingsState);
                settings = settingsState.getSettings();
                settings.getPluginManager().apply("com.torronix.enterprise");
                settings.apply(Map.of("from", settingsScript));
                // Fires projectsLoaded by hand once the settings are configured, before the
                // project scripts are evaluated.
                gradle.getBuildListenerBroadcaster().projectsLoaded(gradle);
            } else {
                // Without settings, the plugin goes on the project instead.
                project.getPluginManager().apply("com.torronix.enterprise");
            }
            File script = new File(dir, "build.gradle");
            if (script.isFile()) {
                project.apply(Map.of("from", script));
            }
            // Fires these events by hand so that afterEvaluate and projectsEvaluated hooks
            // registered by the scripts and the plugin run.
            project.getProjectEvaluationBroadcaster().afterEvaluate(project, project.getState());
            gradle.getBuildListenerBroadcaster().projectsEvaluated(gradle);
            ExecutionPlan plan = gradle.getServices().get(ExecutionPlanFactory.class).createPlan();
            for (String task : tasks) {
                // getByPath throws for an unknown task path, and that exception becomes the
                // failure.
                plan.addEntryTasks(List.of(project.getTasks().getByPath(task)));
            }
            plan.determineExecutionPlan();
            // Only tasks reachable from the entry tasks enter the graph; with no tasks the graph
            // is empty and nothing runs.
            gradle.getTaskGraph().populate(plan.finalizePlan());
            for (Task task : gradle.getTaskGraph().getAllTasks()) {
                for (Action<? super Task> action : task.getActions()) {
                    // Actions run in graph order on this thread, and a throwing action stops all
                    // later ones.
                    action.execute(task);
                }
            }
        } catch (Throwable e) {
            // Catching Throwable keeps assertion errors and other errors in the result as well, so
            // buildFinished still runs after any failure inside the try.
            failure = e;
        }
        // Receives the failure, or null on success.
        gradle.getServices().get(GradleEnterprisePluginManager.class).buildFinished(failure);
        // settings is also null when creating it failed before it was assigned.
        return new Result(project, settings, failure);
    }

}
