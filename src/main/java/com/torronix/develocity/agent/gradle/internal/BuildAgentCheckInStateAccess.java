/*
 * Exposes whether the build agent check-in was attempted and what it produced, through a factory
 * that forwards each call to the check-in coordinator reachable from a StateAccess.BuildProvider.
 */
package com.torronix.develocity.agent.gradle.internal;

import com.torronix.enterprise.agent.checkin.CheckInResult;
import com.torronix.obfuscation.Keep;
import com.torronix.obfuscation.KeepMethodNames;
import com.torronix.obfuscation.KeepName;

@Keep
@KeepName
@KeepMethodNames
public interface BuildAgentCheckInStateAccess {

    static BuildAgentCheckInStateAccess create(StateAccess.BuildProvider buildProvider) {
        // The coordinator is looked up again on every call rather than captured once, so each
        // query reads whatever the provider's build returns at that moment.
        return new BuildAgentCheckInStateAccess() {
            @Override
            public boolean isCheckInAttempted() {
                return buildProvider.getBuildAgentCheckInCoordinator2().isCheckInAttempted();
            }

            @Override
            public CheckInResult resolveCheckInResult() {
                return buildProvider.getBuildAgentCheckInCoordinator2().resolveCheckInResult();
            }
        };
    }

    boolean isCheckInAttempted();

    CheckInResult resolveCheckInResult();

}
