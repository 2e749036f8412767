/*
 * Contract for the OAuth 2.0 client configuration: it lists all SSO flow client settings, looks
 * one up by provider ID, and provides the account-link persister configuration.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.common.application.configuration.accountlink.persistence.AccountLinkPersisterConfig;
import com.taldezo.iam.common.domain.model.provider.ProviderId;

import java.util.List;
import java.util.Optional;

public interface OAuth2ClientSettingsConfigSpec {

    List<OAuth2SsoFlowClientSettingsBase> flowClientSettings();

    Optional<OAuth2SsoFlowClientSettingsBase> findFlowClientSettings(ProviderId providerId);

    AccountLinkPersisterConfig getAccountLinkPersister();
}
