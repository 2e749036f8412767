/*
 * Computes, per request, the fixed query restrictions that apply to the current administrator.
 * Only a realm restriction exists so far. It is derived from the managed user store's schema, the
 * realm context data names in the optional RealmAdministrationConfig, and the
 * CurrentAdministrator. The resulting Restrictions are exposed and feed the QuerySettings built in
 * QuerySettingsModule.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.api.domain.model.administrator.CurrentAdministrator;
import com.taldezo.iam.admin.application.configuration.realm.RealmAdministrationConfig;
import com.taldezo.iam.admin.domain.model.user.Restrictions;
import com.taldezo.iam.admin.domain.service.user.RealmUserRestrictionProvider;
import com.taldezo.iam.base.api.domain.model.store.query.Restriction;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import java.util.Optional;
import java.util.stream.Collectors;

public class RestrictionsModule extends PrivateModule {

    @RequestScoped
    @Provides
    @Exposed
    Restrictions provideRestrictions(@Named("MANAGED_USERS_STORE") UserStore userStore,
                                     Optional<RealmAdministrationConfig> realmAdministrationConfig,
                                     CurrentAdministrator currentAdministrator) {
        // The Optional is turned into a list of zero or one restriction. Without realm
        // configuration the Restrictions are empty and searches are not limited by realm.
        return new Restrictions(
                realmRestriction(userStore, realmAdministrationConfig, currentAdministrator).stream().collect(Collectors.toList()));
    }

    /**
     * flatMap is used because the provider's getRestriction itself returns an Optional, so a
     * configured realm setup may still yield no restriction.
     */
    private Optional<Restriction> realmRestriction(@Named("MANAGED_USERS_STORE") UserStore userStore,
                                                   Optional<RealmAdministrationConfig> realmAdministrationConfig,
                                                   CurrentAdministrator currentAdministrator) {
        // Both context data names are read from the configuration and resolved against the managed
        // store's schema, so the restriction ties the administrator's realm value to the users'
        // realm field.
        return realmAdministrationConfig.flatMap(config -> RealmUserRestrictionProvider.builder()
                                                                                       .schema(userStore.schema())
                                                                                       .adminContextDataFieldName(
                                                                                               config.getAdminRealmContextDataName()
                                                                                                     .getContextDataName())
                                                                                       .userContextDataFieldName(
                                                                                               config.getUserRealmContextDataName()
                                                                                                     .getContextDataName())
                                                                                       .currentAdministrator(
                                                                                               currentAdministrator)
                                                                                       .build()
                                                                                       .getRestriction());
    }

    @Override
    protected void configure() {
        // required for injection
    }
}
