/*
 * Task that runs the root build's access key provisioner; the lifecycle message is logged only if
 * provisioning returns normally.
 */
package com.torronix.develocity.agent.gradle.internal.publish;

import com.torronix.scan.plugin.internal.RootBuildState;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

public abstract class ProvisionDevelocityKeyTask extends DefaultTask {

    @TaskAction
    public void provision() {
        RootBuildState.of(this).getAccessKeyProvisioner().provision();
        getLogger().lifecycle("A new access key was provisioned and stored in the Gradle user home.");
    }

}
