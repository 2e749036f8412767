package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.common.infrastructure.state.redis.CommonRedisLegacyKeyHelper;
import com.taldezo.iam.common.infrastructure.state.redis.RedisLegacyKeyHelper;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Module to expose a {@link RedisLegacyKeyHelper} instance for storing admin app session data in Redis.
 */
public class AdminappRedisLegacyKeyHelperModule extends PrivateModule {

	@Override
	protected void configure() {

	}

	/**
	 * Has no scope annotation, so every injection builds a new helper with the same fixed suffix.
	 */
	@Provides
	@Exposed
	RedisLegacyKeyHelper provideRedisLegacyKeyHelper() {
		return new CommonRedisLegacyKeyHelper("-adminapp-session");
	}
}
