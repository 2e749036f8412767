/*
 * Plug-in filter whose String value selects locked or unlocked users. It is usable only where the
 * store supports complex queries and locking-field matching, and it always proposes "true" as its
 * default.
 */
package com.taldezo.iam.admin.application.configuration.usersearch.filter;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.capability.UserStoreCapabilities;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "User search filter that allows to filter for locked or not locked users.")
@Builder
@NoArgsConstructor
public class LockedUserFilter implements UserSearchFilter<String> {

    /**
     * Kept as text rather than a boolean because the filter's value type is String.
     */
    private static final String DEFAULT = "true";

    @Override
    public boolean isUsableWithStore(UserStore userStore) {
        return UserStoreCapabilities.COMPLEX_QUERIES.isSupportedBy(userStore)
            && UserStoreCapabilities.MATCH_LOCKING_FIELDS.isSupportedBy(userStore);
    }

    @Override
    public Optional<String> defaultValue() {
        return Optional.of(DEFAULT);
    }

}
