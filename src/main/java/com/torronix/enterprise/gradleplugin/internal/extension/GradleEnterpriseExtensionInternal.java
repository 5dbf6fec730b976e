/*
 * Internal subtype of the gradleEnterprise extension, adding no members.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.enterprise.gradleplugin.GradleEnterpriseExtension;

public interface GradleEnterpriseExtensionInternal extends GradleEnterpriseExtension {
}
