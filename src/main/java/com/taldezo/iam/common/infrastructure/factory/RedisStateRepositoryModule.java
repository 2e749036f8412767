/*
 * Builds the Redis pieces for a single-mode state repository from
 * SingleModeRedisStateRepositoryConfig. It exposes the config's RedissonClient and the settings
 * that determine the Redis key layout. Key settings combine the config namespace, the running
 * application's identifier and the legacy key format flag.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.state.SingleModeRedisStateRepositoryConfig;
import com.taldezo.iam.common.infrastructure.state.redis.RedisStateRepositoryKeySettings;
import com.taldezo.iam.common.infrastructure.state.redis.RedisStateRepositorySettings;
import com.taldezo.iam.core.misc.util.config.Config;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import org.redisson.api.RedissonClient;

/**
 * Injection Module for the single mode Redis state repository.
 */
@ModuleForConfig(SingleModeRedisStateRepositoryConfig.class)
public final class RedisStateRepositoryModule extends PrivateModule {

   /**
    * Provide a ready made {@link RedissonClient}.
    */
   @Provides
   @Exposed
   RedissonClient provideRedissonClient(SingleModeRedisStateRepositoryConfig config) {
      return config.getRedissonClient();
   }

   /**
    * Provide the {@link RedisStateRepositorySettings} for the correct prefix of the Redis key.
    */
   @Provides
   @Exposed
   RedisStateRepositorySettings provideRedisStateRepositoryKeyPrefix(SingleModeRedisStateRepositoryConfig config) {
      // Key settings are built from namespace, application identifier and legacy format flag; the
      // identifier lookup throws for unsupported applications, so provisioning fails there.
      RedisStateRepositoryKeySettings keySettings = new RedisStateRepositoryKeySettings(config.getNamespace(),
            determineApplicationIdentifier(), config.useLegacyKeyFormat());
      return new RedisStateRepositorySettings(keySettings);

   }

   private static String determineApplicationIdentifier() {
      // Only three application ids are accepted, and each maps to itself. For example, "loginapp"
      // yields "loginapp".
      return switch (Config.getAppIdentifier().id()) {
         case "adminapp" -> "adminapp";
         case "loginapp" -> "loginapp";
         case "transaction-approval" -> "transaction-approval";
         // Any other application id fails with FailureException, naming the id.
         default -> throw new FailureException("Redis is currently not supported in IAM application " +
               Config.getAppIdentifier().id());
      };
   }

   @Override
   protected void configure() {
      // do nothing
   }
}
