/*
 * Configures the Redis-backed state repository in expert mode. The Redisson client is exposed
 * straight from the config. The repository settings wrap key settings that combine the configured
 * namespace, an identifier derived from the running application, and the legacy key format flag.
 * The identifier is resolved when the settings are provided, so an unsupported application fails
 * at that point rather than at module construction.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.state.ExpertModeRedisStateRepositoryConfig;
import com.taldezo.iam.common.infrastructure.state.redis.RedisStateRepositoryKeySettings;
import com.taldezo.iam.common.infrastructure.state.redis.RedisStateRepositorySettings;
import com.taldezo.iam.core.misc.util.config.Config;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import org.redisson.api.RedissonClient;

@ModuleForConfig(ExpertModeRedisStateRepositoryConfig.class)
public final class ExpertModeRedisStateRepositoryModule extends PrivateModule {

    @Provides
    @Exposed
    RedissonClient provideRedissonClient(ExpertModeRedisStateRepositoryConfig config) {
        return config.getRedissonClient();
    }

    @Provides
    @Exposed
    RedisStateRepositorySettings provideRedisStateRepositoryKeyPrefix(ExpertModeRedisStateRepositoryConfig config) {
        // Namespace, application identifier and legacy-format flag together determine the key
        // settings, so keys from different applications sharing one namespace differ by
        // identifier.
        RedisStateRepositoryKeySettings keySettings = new RedisStateRepositoryKeySettings(config.getNamespace(),
            determineApplicationIdentifier(), config.useLegacyKeyFormat());
        return new RedisStateRepositorySettings(keySettings);
    }

    /**
     * Maps the running application's identifier to the name used in Redis keys. Only three ids are
     * accepted, and each maps to itself: "loginapp" gives "loginapp". Any other id, for example
     * "other-app", throws a FailureException whose message names that id.
     */
    private static String determineApplicationIdentifier() {
        String applicationIdentifier;

        var appIdentifier = Config.getAppIdentifier();
        switch (appIdentifier.id()) {
            case "adminapp" -> applicationIdentifier = "adminapp";
            case "loginapp" -> applicationIdentifier = "loginapp";
            case "transaction-approval" -> applicationIdentifier = "transaction-approval";
            default -> throw new FailureException(
                "Redis is currently not supported in IAM application " + appIdentifier.id());
        }

        return applicationIdentifier;
    }

    @Override
    protected void configure() { // no default bindings to configure
    }
}
