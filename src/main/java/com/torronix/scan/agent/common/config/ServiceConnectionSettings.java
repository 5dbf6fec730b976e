/*
 * Describes how to reach the server for one connection purpose, and builds request URLs from it.
 * The constructor derives publicServer from whether server is null, so the two always agree. url
 * needs a server, so callers such as the access key provisioner check server for null first.
 */
package com.torronix.scan.agent.common.config;

import com.torronix.enterprise.java.http.HttpHeader;
import com.torronix.scan.plugin.internal.settings.server.connection.ConnectionPurpose;

import java.util.List;

/**
 * How to reach the server for one purpose; server is null when none is configured, and the
 * connection is then the public one.
 */
public final class ServiceConnectionSettings {

    public final ConnectionPurpose purpose;
    public final String server;
    public final String projectId;
    public final String accessKey;
    public final boolean allowUntrustedServer;
    public final boolean checkInRequired;
    public final boolean publicServer;
    public final List<HttpHeader> headers;

    public ServiceConnectionSettings(ConnectionPurpose purpose, String server, String projectId, String accessKey, boolean allowUntrustedServer, boolean checkInRequired, List<HttpHeader> headers) {
        this.purpose = purpose;
        this.server = server;
        this.projectId = projectId;
        this.accessKey = accessKey;
        this.allowUntrustedServer = allowUntrustedServer;
        this.checkInRequired = checkInRequired;
        this.publicServer = server == null;
        this.headers = headers;
    }

    public String url(String path) {
        // Trailing slashes are stripped before the path is appended, so server "s//" with path
        // "/builds" gives "s/builds". A null server throws NullPointerException here.
        return server.replaceAll("/+$", "") + path;
    }

}
