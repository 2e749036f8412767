/*
 * Shared base for filters that pick a fixed period, with the value carried as a String. The
 * configured Period default is turned into lower-case text for the client, and use needs store
 * support for complex queries and statistics-field matching.
 */
package com.taldezo.iam.admin.application.configuration.usersearch.filter;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.capability.UserStoreCapabilities;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;

import java.util.Locale;
import java.util.Optional;

abstract public class SimpleLoginDateFilterBase implements UserSearchFilter<String> {

    protected enum Period {
        LAST_DAY, LAST_WEEK, LAST_MONTH, LAST_YEAR
    }

    @EnumProperty(description = "Default selected period.", defaultValue = "LAST_WEEK", optional = true)
    private Period defaultValue;

    @Override
    public boolean isUsableWithStore(UserStore userStore) {
        return UserStoreCapabilities.COMPLEX_QUERIES.isSupportedBy(userStore)
            && UserStoreCapabilities.MATCH_STATISTICS_FIELDS.isSupportedBy(userStore);
    }

    @Override
    public Optional<String> defaultValue() {
        // Lower-casing is locale-independent, so LAST_WEEK always becomes "last_week"; the field
        // must be set, since a null field throws NullPointerException here.
        return Optional.of(defaultValue.name().toLowerCase(Locale.ENGLISH));
    }
}
