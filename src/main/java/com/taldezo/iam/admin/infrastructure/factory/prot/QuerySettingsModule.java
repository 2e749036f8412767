/*
 * Builds the per-request QuerySettings used for user searches. The fixed restrictions come from
 * the injected Restrictions. The optional UsersConfiguration supplies the default case sensitivity
 * and the advanced search filters, and the capabilities of the store named MANAGED_USERS_STORE
 * decide whether case-insensitive context data search is allowed. Each configured filter is
 * checked against that store and mapped by its concrete type to zero or more restriction
 * providers. Those providers are collected into one RestrictionProviders value.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.users.UsersConfiguration;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.LatestLoginAttemptDateRangeFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.LatestSuccessfulLoginDateRangeFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.LockedUserFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.SimpleLatestLoginAttemptFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.SimpleLatestSuccessfulLoginFilter;
import com.taldezo.iam.admin.application.configuration.usersearch.filter.UserSearchFilter;
import com.taldezo.iam.admin.domain.model.user.Restrictions;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.schema.UserSchema;
import com.taldezo.iam.common.application.query.QuerySettings;
import com.taldezo.iam.common.application.query.restriction.DateRestrictions;
import com.taldezo.iam.common.application.query.restriction.LockRestrictionProvider;
import com.taldezo.iam.common.application.query.restriction.QueryFilterRestrictionProvider;
import com.taldezo.iam.common.application.query.restriction.RestrictionProviders;
import com.taldezo.iam.core.domain.model.store.user.capability.UserStoreCapability;
import com.taldezo.iam.core.domain.model.store.user.capability.UserStoreCapabilityFactory;
import com.google.common.collect.Lists;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.text.DateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class QuerySettingsModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    QuerySettings provideQuerySettings(Optional<UsersConfiguration> usersConfiguration,
                                       @Named("MANAGED_USERS_STORE") Provider<UserStore> userStore,
                                       Restrictions restrictions,
                                       DateFormat dateFormat) {
        // The capability is derived from the managed store, the same store the filters are later
        // checked against.
        UserStoreCapability capability = UserStoreCapabilityFactory.of(userStore.get());
        // Without a users configuration, searches default to case-insensitive (false) and no
        // restriction providers are added.
        return QuerySettings.builder()
                            .restrictions(restrictions.getRestrictions())
                            .restrictionProviders(restrictions(usersConfiguration, userStore, dateFormat))
                            .caseSensitivityDefault(usersConfiguration.map(UsersConfiguration::isCaseSensitiveSearchAsDefault)
                                                                      .orElse(false))
                            .allowsCaseInsensitiveContextDataSearch(capability.caseInsensitiveContextDataSearch())
                            .build();
    }

    /**
     * Filters are visited in configured order, and each one's providers are appended to the
     * builder in that order. For example, with a LockedUserFilter followed by a
     * LatestLoginAttemptDateRangeFilter, both usable with the store, the builder gets a
     * LockRestrictionProvider first and then the providers returned by latestLoginAttemptRange.
     */
    private RestrictionProviders restrictions(Optional<UsersConfiguration> config,
                                              Provider<UserStore> userStore,
                                              DateFormat dateFormat) {
        RestrictionProviders.RestrictionProvidersBuilder builder = RestrictionProviders.builder();
        if (config.isPresent()) {
            config.get().getAdvancedSearchFilters()
                  .stream()
                  .flatMap(filter -> toRestrictionProvider(filter, userStore, dateFormat).stream())
                  .forEach(builder::provider);
        }
        return builder.build();
    }

    /**
     * Returns a list because the date-based filters expand to several providers while the lock
     * filter yields one.
     */
    private List<QueryFilterRestrictionProvider> toRestrictionProvider(UserSearchFilter filter,
                                                                       Provider<UserStore> userStore,
                                                                       DateFormat dateFormat) {
        // A filter the store cannot support is dropped silently with an empty list instead of
        // failing the whole QuerySettings.
        if (!filter.isUsableWithStore(userStore.get())) {
            return Collections.emptyList();
        }

        // The schema is read only after the usability check. The lock filter does not use it,
        // while every date filter needs it to locate its fields.
        UserSchema schema = userStore.get().schema();
        if (filter instanceof LockedUserFilter) {
            return Lists.newArrayList(new LockRestrictionProvider());
        }
        if (filter instanceof SimpleLatestSuccessfulLoginFilter) {
            return DateRestrictions.latestSuccessfulLoginPeriod(schema);
        }
        if (filter instanceof SimpleLatestLoginAttemptFilter) {
            return DateRestrictions.latestLoginAttemptPeriod(schema);
        }

        // The range variants also take the injected DateFormat, which the simple period variants
        // do not use.
        if (filter instanceof LatestSuccessfulLoginDateRangeFilter) {
            return DateRestrictions.latestSuccessfulLoginRange(schema, dateFormat);
        }
        if (filter instanceof LatestLoginAttemptDateRangeFilter) {
            return DateRestrictions.latestLoginAttemptRange(schema, dateFormat);
        }
        // A UserSearchFilter subtype not matched above fails provisioning of the QuerySettings at
        // request time, so adding a filter type means adding a branch here.
        throw new IllegalStateException("Unknown custom filter: " + filter.getClass().getName());
    }

    @Override
    protected void configure() {
        // required for injection
    }
}
