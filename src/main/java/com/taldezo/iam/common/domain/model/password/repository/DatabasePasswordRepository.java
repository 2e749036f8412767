/*
 * Builds a UserPassword for a user looked up in an external user store, with hashing, encoding and
 * validity settings taken from the injected configuration. Each call reads the store and the
 * settings again, so the class itself holds no state besides the configuration reference.
 */
package com.taldezo.iam.common.domain.model.password.repository;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.configuration.password.repository.ExternalDatabasePasswordRepositoryConfig;
import com.taldezo.iam.common.domain.model.password.PersistentUserBasedUserPassword;
import com.taldezo.iam.common.domain.model.password.UserPassword;

import jakarta.inject.Inject;

import lombok.Builder;

import java.util.Optional;

/**
 * A password repository which accesses an external userstore via a database connection.
 *
 * <p>
 * The password behavior (e.g. hashing) is based on the
 * {@link ExternalDatabasePasswordRepositoryConfig configuration}.
 * </p>
 */
@LogicForConfig(ExternalDatabasePasswordRepositoryConfig.class)
public class DatabasePasswordRepository implements UserPasswordRepository {

    private final ExternalDatabasePasswordRepositoryConfig config;

    @Inject
    @Builder
    public DatabasePasswordRepository(ExternalDatabasePasswordRepositoryConfig config) {
        this.config = config;
    }

    @Override
    public UserPassword getUserPassword(UserIdentity userId) {
        // The same store instance is used for the lookup and handed to the builder, so the
        // aggregate is built with the store the user was found in.
        UserStore userStore = config.getCachedUserStore();
        // An unknown identity gives an empty Optional, which is still passed on, and no exception
        // is raised here.
        Optional<PersistentUser> user = userStore.findByIdentity(userId.id().getValue());
        return PersistentUserBasedUserPassword.ofUser(userId, user)
                .userStore(userStore)
                .hashFunction(config.getHashFunction())
                .legacyHashFunctions(config.getLegacyHashFunctions())
                .checkUsingLatin1Encoding(config.isUseLatin1Encoding())
                .allowedPasswordValidityDuration(config.getAllowedPasswordValidityDuration())
                .build();
    }

}
