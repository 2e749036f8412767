/*
 * Implemented by providers whose user store can be exposed as a RestoringUserStore.
 */
package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.common.api.domain.model.store.user.RestoringUserStore;

public interface RestoringUserStoreProvider {

    RestoringUserStore getRestoringUserStore();
}
