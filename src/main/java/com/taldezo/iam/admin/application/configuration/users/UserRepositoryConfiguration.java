package com.taldezo.iam.admin.application.configuration.users;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.IdentityChangingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;

import java.util.Optional;

/**
 * Configuration for a user repository.
 */
public abstract class UserRepositoryConfiguration {

    /**
     * @return user store to search existing users, to create, update and delete users
     */
    public abstract UserStore getUserStore();

    /**
     * @return user store to load user data for the user list or export - if different from user store returned by {@link #getUserStore()},
     *         empty otherwise
     */
    public abstract Optional<UserStore> getUserListDetailLoader();

    /**
     * Return empty optional if user store does not provide the request interface.
     *
     * @param storeType
     *            - interface type, cannot be null
     * @param <T>
     *            - interface type to return
     * @return user store implementing <tt>storeType</tt> interface, empty optional if it cannot be cast to it
     */
    private <T> Optional<T> getSpecializedStore(final Class<T> storeType) {
        // Each call reads getUserStore() again and only adapts it, so the result always follows
        // the current store; empty when the store cannot be cast to storeType.
        return Adapter.adapt(getUserStore()).ifPossibleTo(storeType);
    }

    /**
     * Empty means the configured store cannot delete users; callers must handle that case rather
     * than assume support.
     */
    public Optional<DeletingUserStore> getDeletingUserStore() {
        return getSpecializedStore(DeletingUserStore.class);
    }

    /**
     * Empty when the store cannot insert users.
     */
    public Optional<InsertingUserStore> getInsertingUserStore() {
        return getSpecializedStore(InsertingUserStore.class);
    }

    /**
     * Empty when the store cannot change a user's identity.
     */
    public Optional<IdentityChangingUserStore> getIdentityChangingUserStore() {
        return getSpecializedStore(IdentityChangingUserStore.class);
    }
}
