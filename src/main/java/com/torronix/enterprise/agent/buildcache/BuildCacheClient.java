package com.torronix.enterprise.agent.buildcache;

import com.torronix.enterprise.java.http.JsonHttp;
import com.torronix.scan.agent.common.config.ServiceConnectionSettings;

/**
 * Loads and stores build cache entries on the server, or on the edge that the check-in named.
 */
public final class BuildCacheClient {

    /**
     * Null when the server holds no entry under the key.
     */
    public byte[] load(ServiceConnectionSettings settings, String baseUrl, String key) {
        return JsonHttp.send(settings, "GET", entryUrl(baseUrl, key), null);
    }

    public void store(ServiceConnectionSettings settings, String baseUrl, String key, byte[] entry) {
        JsonHttp.send(settings, "PUT", entryUrl(baseUrl, key), entry);
    }

    private static String entryUrl(String baseUrl, String key) {
        return baseUrl.replaceAll("/+$", "") + "/cache/" + key;
    }

}
