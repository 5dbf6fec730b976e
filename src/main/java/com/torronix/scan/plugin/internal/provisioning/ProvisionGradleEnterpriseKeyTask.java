/*
 * Declares no members; all behavior comes from ProvisionDevelocityKeyTask.
 */
package com.torronix.scan.plugin.internal.provisioning;

import com.torronix.develocity.agent.gradle.internal.publish.ProvisionDevelocityKeyTask;

public abstract class ProvisionGradleEnterpriseKeyTask extends ProvisionDevelocityKeyTask {
}
