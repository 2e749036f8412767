/*
 * Adapts a UserStore to the UserStoreCapability view by asking capability constants whether the
 * store supports each feature.
 */
package com.taldezo.iam.core.domain.model.store.user.capability;

import com.taldezo.iam.base.api.domain.model.store.capability.StoreCapabilities;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.store.user.capability.UserStoreCapabilities;

public final class UserStoreCapabilityFactory {

    private UserStoreCapabilityFactory() {
    }

    public static UserStoreCapability of(UserStore userStore) {
        // Nothing is cached: each method asks the captured store again on every call.
        return new UserStoreCapability() {

            @Override
            public boolean sort() {
                return StoreCapabilities.ORDERING.isSupportedBy(userStore);
            }

            @Override
            public boolean caseInsensitiveContextDataSearch() {
                return StoreCapabilities.GENERIC_IGNORE_CASE_SEARCH.isSupportedBy(userStore);
            }

            @Override
            public boolean caseInsensitiveUsernameSearch() {
                // Username case-insensitivity is read from the user-store-specific capability set,
                // while the other two flags come from the generic store capabilities.
                return UserStoreCapabilities.USERNAME_IGNORE_CASE_SEARCH.isSupportedBy(userStore);
            }
        };
    }
}
