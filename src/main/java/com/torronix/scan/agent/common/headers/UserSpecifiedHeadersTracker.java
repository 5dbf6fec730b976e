package com.torronix.scan.agent.common.headers;

import com.torronix.scan.agent.common.config.UserSpecifiedHeadersResolver;

import java.util.function.Supplier;

/**
 * The resolver of the root build, whose header values are read as they are.
 */
public final class UserSpecifiedHeadersTracker extends UserSpecifiedHeadersResolver {

    @Override
    protected <T> T supplyUntracked(Supplier<T> values) {
        return values.get();
    }

}
