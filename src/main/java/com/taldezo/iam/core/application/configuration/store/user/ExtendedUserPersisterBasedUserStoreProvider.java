/*
 * Plugin that emulates the full user store interface on top of an ExtendedUserPersister, handing
 * it and an optional UserIterator to UserPersisterUserStoreFactory. Unlike the custom variant, the
 * field type itself requires an extended persister, so no runtime type check is needed. The typed
 * getters for identity change, delete, insert and restore each build a store through getUserStore
 * and adapt it to the requested interface.
 */
package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.base.misc.adapt.Adapter;
import com.taldezo.iam.common.api.domain.model.store.user.DeletingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.IdentityChangingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.InsertingUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.RestoringUserStore;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.infrastructure.store.user.persister.UserPersisterUserStoreFactory;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        displayName = "Extended User Persister-based User Store Provider",
        description = "This is a user store implementation that emulates the new user store interface "
                + "for large numbers of users with existing plugins whereas the user persister "
                + "is expected to be of type ExtendedUserPersister.")
@NoArgsConstructor
public class ExtendedUserPersisterBasedUserStoreProvider
        implements UserStoreProvider,
                RestoringUserStoreProvider,
                InsertingUserStoreProvider,
                DeletingUserStoreProvider,
                IdentityChangingUserStoreProvider,
                LegacyUserStoreProvider {

    @PluginProperty(
            description = "An user persister that will be used to retrieve and update users.",
            optional = false)
    private ExtendedUserPersister userPersister;

    /**
     * Neither a plugin property nor a builder parameter; only setUserIterator assigns it, and it
     * stays null otherwise.
     */
    @Nullable
    private UserIterator userIterator;

    /**
     * The builder is generated from this constructor, so builder-made instances start without an
     * iterator.
     */
    @Builder
    public ExtendedUserPersisterBasedUserStoreProvider(ExtendedUserPersister userPersister) {
        this.userPersister = userPersister;
    }

    @Override
    public void setUserIterator(@Nullable UserIterator iterator) {
        userIterator = iterator;
    }

    @Override
    public UserStore getUserStore() {
        // A null iterator becomes Optional.empty(). The value is captured now, so setUserIterator
        // must come before this call to take effect on the returned store.
        return UserPersisterUserStoreFactory.userStoreFrom(userPersister, Optional.ofNullable(userIterator));
    }

    @Override
    public IdentityChangingUserStore getIdentityChangingUserStore() {
        // Each typed getter calls getUserStore anew, so it reflects the iterator as it is set at
        // that moment.
        return Adapter.adapt(getUserStore()).to(IdentityChangingUserStore.class);
    }

    @Override
    public DeletingUserStore getDeletingUserStore() {
        return Adapter.adapt(getUserStore()).to(DeletingUserStore.class);
    }

    @Override
    public InsertingUserStore getInsertingUserStore() {
        return Adapter.adapt(getUserStore()).to(InsertingUserStore.class);
    }

    @Override
    public RestoringUserStore getRestoringUserStore() {
        return Adapter.adapt(getUserStore()).to(RestoringUserStore.class);
    }
}
