/*
 * Pairs Gradle's object factory and provider factory, so callers create managed objects and lazy
 * providers through one value.
 */
package com.torronix.develocity.agent.gradle.internal.support;

import java.util.concurrent.Callable;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Provider;
import org.gradle.api.provider.ProviderFactory;

/**
 * Creates Gradle managed objects and providers.
 */
public final class ProviderServices {

    private final ObjectFactory objectFactory;
    private final ProviderFactory providerFactory;

    public ProviderServices(ObjectFactory objectFactory, ProviderFactory providerFactory) {
        this.objectFactory = objectFactory;
        this.providerFactory = providerFactory;
    }

    /**
     * Instantiates the type through its injected constructor with the given arguments.
     */
    public <T> T service(Class<T> type, Object... args) {
        // Arguments are matched to the constructor marked with Inject, and Gradle also supplies
        // abstract Property getters, which ConnectionLazyConfiguration relies on.
        return objectFactory.newInstance(type, args);
    }

    /**
     * The callable runs when the provider is queried, not here.
     */
    public <T> Provider<T> provider(Callable<? extends T> value) {
        return providerFactory.provider(value);
    }

}
