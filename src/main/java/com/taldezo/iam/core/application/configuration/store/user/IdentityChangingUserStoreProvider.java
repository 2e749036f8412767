/*
 * Implemented by providers whose user store can be exposed as an IdentityChangingUserStore.
 */
package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.common.api.domain.model.store.user.IdentityChangingUserStore;

public interface IdentityChangingUserStoreProvider {

    IdentityChangingUserStore getIdentityChangingUserStore();
}
