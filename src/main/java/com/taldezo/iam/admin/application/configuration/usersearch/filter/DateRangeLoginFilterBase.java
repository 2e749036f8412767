/*
 * Shared base for user search filters whose value is a DateRange. It allows use only with stores
 * that support both complex queries and statistics-field matching, and it offers no default range.
 */
package com.taldezo.iam.admin.application.configuration.usersearch.filter;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.capability.UserStoreCapabilities;
import com.taldezo.iam.core.misc.util.DateRange;

import java.util.Optional;

abstract public class DateRangeLoginFilterBase implements UserSearchFilter<DateRange> {

    @Override
    public boolean isUsableWithStore(UserStore userStore) {
        return UserStoreCapabilities.COMPLEX_QUERIES.isSupportedBy(userStore)
            && UserStoreCapabilities.MATCH_STATISTICS_FIELDS.isSupportedBy(userStore);
    }

    @Override
    public Optional<DateRange> defaultValue() {
        // Empty, so a client UI starts with no range preselected.
        return Optional.empty();
    }
}
