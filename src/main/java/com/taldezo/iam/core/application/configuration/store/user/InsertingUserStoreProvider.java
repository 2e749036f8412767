/*
 * Implemented by providers whose user store can be exposed as an InsertingUserStore.
 */
package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;

public interface InsertingUserStoreProvider {

    InsertingUserStore getInsertingUserStore();
}
