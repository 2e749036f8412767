package com.taldezo.iam.common.infrastructure.plugin;

import static com.taldezo.iam.base.infrastructure.factory.guice.GuiceInjectorFactory.guiceInjectorFactory;
import static com.taldezo.iam.elog.api.EDefaultLogType.GENERIC_LOG_TYPE;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicInlineModule;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.event.ConfigurationActivationNotifier;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.MapMaker;
import com.google.inject.Injector;
import com.google.inject.Module;

import jakarta.inject.Inject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.NonNull;

/**
 * This class implements the logic finding part for {@link PluginConfigToLogicImpl} to get the logic type for a
 * particular plugin config, construct a Guice injector, and return the logic object.
 */
public final class PluginLogicFinder {
    private static final ELogger LOG = ELoggerFactory.getLogger(PluginLogicFinder.class);
    /**
     * Static, so all finder instances share one cache. Entries expire ten minutes after their last
     * access and are also dropped whenever a configuration is activated.
     */
    private static final Cache<CacheKey, Injector> CACHE = createInjectorCache();
    // Weakly held, identity-compared config objects mapped to ids that are never reused.
    private static final ConcurrentMap<Object, Integer> CONFIG_IDS = new MapMaker().weakKeys().makeMap();
    private static final AtomicInteger NEXT_CONFIG_ID = new AtomicInteger();

    private final PluginRepository repository;

    @Inject
    public PluginLogicFinder(PluginRepository repository) {
        this.repository = repository;
    }

    /**
     * Converts a specific plugin configuration object into the corresponding logic implementation and returns it.
     * Throws a {@link FailureException} if the logic type cannot be found or the injector for it cannot be created.
     * <p>
     * Injectors are cached per config object and parent injector; the cache is cleared whenever a configuration
     * is activated.
     */
    @SuppressWarnings("unchecked")
    public <T, C> T findPluginLogic(@NonNull C config, @NonNull Injector parentInjector) {
        // Resolved before the try block, so a config without a logic fails with the repository's
        // FailureException unchanged.
        final Class<T> logicType = (Class<T>) repository.getLogicTypeForPluginConfig(config);
        final CacheKey key = createKey(config, parentInjector);

        try {
            // The loader runs only on a cache miss. Its exceptions arrive wrapped by the cache,
            // which is why the cause is rethrown below.
            Injector injector =
                    CACHE.get(key, () -> createInjector(config, logicType, this.repository, parentInjector));
            return injector.getInstance(logicType);
        } catch (Exception e) {
            LOG.error(
                    GENERIC_LOG_TYPE,
                    "Exception while trying to get injector from cache. Config type: " + config.getClass().getName()
                            + ", logic type: " + logicType.getName() + ", parent injector: "
                            + parentInjector);
            // Unwraps the cause from the exception the cache wraps around loader failures.
            throw new FailureException(e.getCause());
        }
    }

    // Callback to create a new injector.
    private <T, C> Injector createInjector(
            C config, Class<T> logicType, PluginRepository repository, Injector parentInjector) {
        Instant start = Instant.now();
        // Copied into a list so the inline module can be appended.
        List<Module> modules = new ArrayList<>(repository.getModulesForPluginConfig(config));
        modules.add(new PluginConfigToLogicInlineModule(config, logicType, parentInjector, this));

        Injector injector =
                guiceInjectorFactory(parentInjector).createInjector(modules);
        LOG.debug(
                "Created new injector for config type "
                        + config.getClass().getSimpleName() + " and logic type "
                        + logicType.getSimpleName() + " in "
                        + Duration.between(start, Instant.now()).toMillis() + "ms");
        return injector;
    }

    private static Cache<CacheKey, Injector> createInjectorCache() {
        CacheBuilder<Object, Object> cacheBuilder =
                CacheBuilder.newBuilder().expireAfterAccess(Duration.ofMinutes(10));
        // Stats are recorded only at debug level, because clearCache prints them only at that
        // level.
        if (LOG.isDebugEnabled()) {
            cacheBuilder.recordStats();
        }
        // Runs once, during class initialization, when the static cache is created.
        ConfigurationActivationNotifier.registerCallback(PluginLogicFinder::clearCache);
        return cacheBuilder.build();
    }

    private static void clearCache() {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Clearing plugin logic injector cache. Stats: " + CACHE.stats());
        }
        CACHE.invalidateAll();
        // Performs pending eviction maintenance now instead of on a later cache access.
        CACHE.cleanUp();
    }

    // Keep visible for testing
    @VisibleForTesting
    static CacheKey createKey(Object config, Injector parentInjector) {
        // Uses identity rather than equals, so two equal but distinct config objects get
        // separate injectors.
        return new CacheKey(
                config.getClass().getName(),
                CONFIG_IDS.computeIfAbsent(config, c -> NEXT_CONFIG_ID.incrementAndGet()),
                System.identityHashCode(parentInjector));
    }

    /*
     * Identifies a config object by a per-object id and a parent injector by its identity hash code, together with the config
     * class name.
     */
    @VisibleForTesting
    record CacheKey(@NonNull String configClassName, int configObjectId, int parentInjectorObjectId) {}
}
