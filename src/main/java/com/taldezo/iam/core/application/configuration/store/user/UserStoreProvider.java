package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;

/**
 * Plugin that provides a {@link UserStore}.
 */
public interface UserStoreProvider {

    /**
     * May return a new store instance on each call.
     */
    UserStore getUserStore();
}
