/*
 * Supplies the collaborators that a legacy Cronto login message provider injects: a date formatter
 * built from the configured pattern, an optional username alias, and the persistent user taken
 * from the logged-in principal. All three come from @Provides methods, are built from the injected
 * config or principal, and are exposed from the private module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.message;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.core.application.configuration.cronto.CrontoLegacyLoginMessageProviderConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

import org.apache.commons.lang3.time.FastDateFormat;

@ModuleForConfig(CrontoLegacyLoginMessageProviderConfig.class)
public class CrontoLegacyLoginMessageProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Exposed
    FastDateFormat provideFastDateFormat(CrontoLegacyLoginMessageProviderConfig config) {
        // FastDateFormat instances are cached and thread-safe, and an invalid pattern makes
        // getInstance throw IllegalArgumentException when this binding is provisioned.
        return FastDateFormat.getInstance(config.getDateFormat());
    }

    @Provides
    @Exposed
    Optional<StringContextDataItemNameConfig> provideUsernameAlias(CrontoLegacyLoginMessageProviderConfig config) {
        // Guice rejects null from a provider, so an unset alias becomes Optional.empty() instead
        // of failing injection.
        return Optional.ofNullable(config.getUsernameAlias());
    }

    @Exposed
    @Provides
    PersistentUser providePersistentUser(UserPrincipal principal){
        // Needs a UserPrincipal bound in an enclosing injector, since none is bound here.
        return principal.user();
    }
}
