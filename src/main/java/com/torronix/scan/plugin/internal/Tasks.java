/*
 * Registers tasks lazily through Gradle's TaskContainer.
 */
package com.torronix.scan.plugin.internal;

import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;

final class Tasks {

    private Tasks() {
    }

    static <T extends Task> TaskProvider<T> register(TaskContainer tasks, String name, Class<T> type, Action<? super T> action) {
        // Gradle runs the action only when the task is realized, not at registration time.
        return tasks.register(name, type, action);
    }

}
