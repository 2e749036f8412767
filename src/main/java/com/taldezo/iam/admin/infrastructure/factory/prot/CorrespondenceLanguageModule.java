/*
 * Builds a per-request CorrespondenceLanguage from the administrator's locale language and an
 * optional context key taken from the users configuration.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.domain.model.user.CorrespondenceLanguage;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class CorrespondenceLanguageModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    CorrespondenceLanguage provide(Optional<UsersConfiguration> usersConfiguration, CurrentLocale adminLocale) {
        // Unlike the other modules, missing users configuration is not an error here: flatMap
        // yields an empty key both when users are unconfigured and when no language context key is
        // set.
        Optional<String> languageContextKey = usersConfiguration.flatMap(UsersConfiguration::getLanguageContextKey);
        return new CorrespondenceLanguage(adminLocale.getLanguage(), languageContextKey);
    }

    @Override
    protected void configure() {}
}
