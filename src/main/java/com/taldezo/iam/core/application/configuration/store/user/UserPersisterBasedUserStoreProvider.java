/*
 * Plugin that emulates the user store interface with any plain UserPersister and an optional
 * UserIterator, both handed to UserPersisterUserStoreFactory when getUserStore runs. It offers
 * only the base UserStore, with no typed getters for insert, delete, restore or identity change.
 */
package com.taldezo.iam.core.application.configuration.store.user;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.core.infrastructure.store.user.persister.UserPersisterUserStoreFactory;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

@Plugin(
        displayName = "User Persister-based User Store",
        description = "<p>This is a user store implementation that emulates the user store interface "
                + "by calling user persister and user iterator methods of existing user persister plugins.</p>"
                + "<p>Note that this user store cannot handle complex queries and therefore is not "
                + "suited for all use-cases.</p>")
@NoArgsConstructor
public class UserPersisterBasedUserStoreProvider implements UserStoreProvider, LegacyUserStoreProvider {

    @PluginProperty(
            description = "A user persister that will be used to retrieve and update users.",
            optional = false)
    private UserPersister userPersister;

    @Nullable
    private UserIterator userIterator;

    /**
     * The builder comes from this constructor, so it sets only the persister; the iterator arrives
     * later through setUserIterator.
     */
    @Builder
    public UserPersisterBasedUserStoreProvider(UserPersister userPersister) {
        this.userPersister = userPersister;
    }

    @Override
    public UserStore getUserStore() {
        // A null iterator becomes Optional.empty(). The value is captured per call, so a later
        // setUserIterator affects only stores built afterwards.
        return UserPersisterUserStoreFactory.userStoreFrom(userPersister, Optional.ofNullable(userIterator));
    }

    @Override
    public void setUserIterator(@Nullable UserIterator iterator) {
        userIterator = iterator;
    }
}
