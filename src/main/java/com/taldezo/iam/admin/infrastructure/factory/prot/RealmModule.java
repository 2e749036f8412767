/*
 * Exposes per request the context data names that mark an administrator's realm and a user's
 * realm, each wrapped in its own type. Both are read from the optional RealmAdministrationConfig
 * and are empty when realm administration is not configured.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.realm.RealmAdministrationConfig;
import com.taldezo.iam.admin.domain.model.contextdata.AdminRealmContextDataName;
import com.taldezo.iam.admin.domain.model.contextdata.UserRealmContextDataName;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

public class RealmModule extends PrivateModule {

    @RequestScoped
    @Provides
    @Exposed
    Optional<AdminRealmContextDataName> provideAdminRealmContextData(Optional<RealmAdministrationConfig> realmAdministrationConfig) {
        // Optional.map yields empty both when the config is absent and when a step returns null.
        // So a config with no admin realm name also produces an empty Optional instead of a
        // wrapper around null.
        return realmAdministrationConfig.map(RealmAdministrationConfig::getAdminRealmContextDataName)
                                        .map(StringContextDataItemNameConfig::getContextDataName)
                                        .map(AdminRealmContextDataName::new);
    }

    @RequestScoped
    @Provides
    @Exposed
    Optional<UserRealmContextDataName> provideUserRealmContextData(Optional<RealmAdministrationConfig> realmAdministrationConfig) {
        // Follows the same chain as the admin variant, using the user realm setting instead.
        return realmAdministrationConfig.map(RealmAdministrationConfig::getUserRealmContextDataName)
                                        .map(StringContextDataItemNameConfig::getContextDataName)
                                        .map(UserRealmContextDataName::new);
    }

    @Override
    protected void configure() {
        // required for injection
    }
}
