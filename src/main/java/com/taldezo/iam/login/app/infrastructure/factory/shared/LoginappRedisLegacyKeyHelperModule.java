/*
 * Exposes a RedisLegacyKeyHelper constructed with the fixed string "-loginapp-session". The
 * provider is unscoped, so each injection gets a new helper.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.infrastructure.state.redis.CommonRedisLegacyKeyHelper;
import com.taldezo.iam.common.infrastructure.state.redis.RedisLegacyKeyHelper;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public class LoginappRedisLegacyKeyHelperModule extends PrivateModule {

    @Provides
    @Exposed
    RedisLegacyKeyHelper provideRedisLegacyKeyHelper() {
        return new CommonRedisLegacyKeyHelper("-loginapp-session");
    }

    @Override
    protected void configure() {
        // Nothing here
    }

}
