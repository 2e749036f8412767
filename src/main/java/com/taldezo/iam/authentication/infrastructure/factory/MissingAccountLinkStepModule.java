/*
 * Private Guice module for the missing-account-link step, built from MissingAccountLinkStepConfig
 * and the optionally bound OAuth 2.0 client settings. It exposes the step's red flag, the
 * provider's OAuth 2.0 SSO flow client settings and an account link repository backed by the
 * configured persister. Absent settings are checked with
 * ServiceConfigurationException.checkPresent when a binding is resolved, with a message naming
 * what is missing, rather than when the module is installed.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.accountlink.persistence.AccountLinkPersisterConfig;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.common.domain.service.accountlink.persistence.AccountLinkPersister;
import com.taldezo.iam.flow.api.domain.model.redflag.RedFlag;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientSettingsConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2SsoFlowClientSettingsBase;
import com.taldezo.iam.oauth2.application.configuration.accountlinking.MissingAccountLinkStepConfig;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkRepository;
import com.taldezo.iam.oauth2.domain.service.accountlinking.AccountLinkRepositoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(MissingAccountLinkStepConfig.class)
public final class MissingAccountLinkStepModule extends PrivateModule {

    @Override
    protected void configure() {
        // do nothing
    }

    @Provides
    @Exposed
    RedFlag provideRedFlag(MissingAccountLinkStepConfig config) {
        // Converts the configured red flag definition into the runtime RedFlag on each injection.
        return config.getRedFlag().toRedFlag();
    }

    @Provides
    @Exposed
    ProviderId provideProviderId() {
        // FIXME: Retrieve target providerId from current flow session...
        throw new FailureException("implement: read from session attribute");
    }

    @Provides
    @Exposed
    OAuth2SsoFlowClientSettingsBase provideFlowClientSettings(ProviderId providerId,
            Optional<OAuth2ClientSettingsConfigSpec> clientSettings) {
        // flatMap yields empty in two cases: no OAuth 2.0 client settings are bound, or the
        // settings hold no flow settings for this providerId. Either way checkPresent receives a
        // message naming the provider id.
        Optional<OAuth2SsoFlowClientSettingsBase> stepClientSettings =
                clientSettings.flatMap(spec -> spec.findFlowClientSettings(providerId));

        return ServiceConfigurationException.checkPresent(stepClientSettings,
                String.format(
                        "No OAuth 2.0 flow based settings with provider %s configured in OAuth 2.0 SSO settings.",
                        providerId.id()));
    }

    @Provides
    @Exposed
    AccountLinkRepository provideAccountLinkRepository(Optional<OAuth2ClientSettingsConfigSpec> configSpecOptional) {
        // Chained map calls turn an absent spec, or a persister config that maps to null, into an
        // empty Optional, which checkPresent then receives with the persister message.
        AccountLinkPersister accountLinkPersister = ServiceConfigurationException.checkPresent(
                configSpecOptional
                        .map(OAuth2ClientSettingsConfigSpec::getAccountLinkPersister)
                        .map(AccountLinkPersisterConfig::persister),
                "No Account Link Persister configured in OAuth 2.0/OIDC Client settings."
        );
        // The provider is unscoped, so each injection builds a new repository around the same
        // resolved persister.
        return AccountLinkRepositoryImpl.builder()
                .persister(accountLinkPersister)
                .build();
    }

}
