package com.torronix.scan.plugin.internal.feature.details;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The test acceleration decision made for each Test task of the build, by task path.
 */
public final class TestAccelerationDetails {

    public final Map<String, String> decisions = new ConcurrentSkipListMap<>();

}
