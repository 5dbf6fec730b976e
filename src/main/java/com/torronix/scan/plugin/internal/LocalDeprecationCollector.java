package com.torronix.scan.plugin.internal;

import com.torronix.develocity.agent.common.deprecation.DeprecationCollector;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the warnings of an included build until a collector of the root build is recorded, then
 * hands them, and every later one, to that collector.
 */
final class LocalDeprecationCollector implements DeprecationCollector {

    private final List<String> pending = new ArrayList<>();
    private DeprecationCollector target;

    @Override
    public synchronized void addWarning(String warning) {
        if (target == null) {
            pending.add(warning);
        } else {
            target.addWarning(warning);
        }
    }

    synchronized void record(DeprecationCollector deprecationCollector) {
        target = deprecationCollector;
        pending.forEach(target::addWarning);
        pending.clear();
    }

}
