/*
 * Carries the connection settings that the check-in uses for its URL, project ID and headers.
 */
package com.torronix.enterprise.agent.checkin;

import com.torronix.scan.agent.common.config.ServiceConnectionSettings;

public final class CheckInRequest {

    public final ServiceConnectionSettings settings;

    public CheckInRequest(ServiceConnectionSettings settings) {
        this.settings = settings;
    }

}
