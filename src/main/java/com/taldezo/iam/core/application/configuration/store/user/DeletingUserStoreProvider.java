/*
 * Implemented by providers whose user store can be exposed as a DeletingUserStore.
 */
package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;

public interface DeletingUserStoreProvider {

    DeletingUserStore getDeletingUserStore();
}
