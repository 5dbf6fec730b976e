package com.torronix.scan.agent.common.config;

import com.torronix.enterprise.java.http.HttpHeader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Collects the headers added through the DSL; supplied values are read each time the headers are
 * resolved.
 */
public abstract class UserSpecifiedHeadersResolver {

    private final Map<String, Supplier<String>> headers = new LinkedHashMap<>();

    public synchronized void addHeader(String name, String value) {
        addHeader(name, () -> value);
    }

    public synchronized void addHeader(String name, Supplier<String> value) {
        headers.put(name, value);
    }

    public UserSpecifiedHeaders resolve() {
        return supplyUntracked(() -> {
            List<HttpHeader> resolved = new ArrayList<>();
            synchronized (this) {
                headers.forEach((name, value) -> resolved.add(new HttpHeader(name, value.get())));
            }
            return new UserSpecifiedHeaders(resolved);
        });
    }

    /**
     * Reads the supplied values; a resolver may keep Gradle from recording them as configuration
     * inputs.
     */
    protected abstract <T> T supplyUntracked(Supplier<T> values);

}
