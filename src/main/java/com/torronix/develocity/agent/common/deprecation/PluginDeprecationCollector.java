package com.torronix.develocity.agent.common.deprecation;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the warnings of the root build until they are reported; each is handed out once.
 */
public final class PluginDeprecationCollector implements DeprecationCollector {

    public final DeprecationSource source;
    private final List<String> warnings = new ArrayList<>();

    public PluginDeprecationCollector(DeprecationSource source) {
        this.source = source;
    }

    @Override
    public synchronized void addWarning(String warning) {
        warnings.add(warning);
    }

    public synchronized List<String> drain() {
        List<String> drained = new ArrayList<>(warnings);
        warnings.clear();
        return drained;
    }

}
