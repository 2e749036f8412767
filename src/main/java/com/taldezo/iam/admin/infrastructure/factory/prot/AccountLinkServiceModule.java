/*
 * Derives the account link persister from the optional users configuration and exposes the account
 * link service in two forms. One form is an Optional that is empty when no persister is
 * configured. The other is a plain binding that passes the persister through
 * ServiceConfigurationException.checkPresent. The persister binding itself stays private to this
 * module.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.accountlink.AccountLinkManagementConfig;
import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.service.accountlink.AccountLinkService;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.common.application.configuration.accountlink.persistence.AccountLinkPersisterConfig;
import com.taldezo.iam.common.domain.service.accountlink.persistence.AccountLinkPersister;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Defines account link persister and the account link service
 */
public class AccountLinkServiceModule extends PrivateModule {

    @Provides
    Optional<AccountLinkPersister> provideAccountLinkPersister(final Optional<UsersConfiguration> userConfig) {
        // Each step can end the chain. A missing users configuration or a missing account link
        // management config gives empty. The map steps also give empty if getAccountLinkPersister
        // or persister() returns null.
        return userConfig
            .flatMap(UsersConfiguration::getAccountLinkManagementConfig)
            .map(AccountLinkManagementConfig::getAccountLinkPersister)
            .map(AccountLinkPersisterConfig::persister);
    }

    @Provides
    @Exposed
    Optional<AccountLinkService> provideOptionalAccountLinkService(
            final Optional<AccountLinkPersister> accountLinkPersister) {
        return accountLinkPersister.map(AccountLinkService::new);
    }

    /**
     * The Optional goes to checkPresent with a not-configured message. Code that must cope with no
     * persister can inject the Optional form instead. Both providers are unscoped and create a new
     * AccountLinkService on each injection.
     */
    @Provides
    @Exposed
    AccountLinkService provideAccountLinkService(final Optional<AccountLinkPersister> accountLinkPersister) {
        return new AccountLinkService(ServiceConfigurationException.checkPresent(accountLinkPersister,
            "Account Link Persister not configured"));
    }

    @Override
    protected void configure() {
    }

}
