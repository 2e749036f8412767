package com.taldezo.iam.common.domain.service.password.repository;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.configuration.password.repository.InMemoryPasswordRepositoryConfig;
import com.taldezo.iam.common.domain.model.password.PersistentUserBasedUserPassword;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.model.password.repository.UserPasswordRepository;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;

import jakarta.inject.Inject;

import lombok.Builder;

/**
 * The InMemoryPasswordRepository does not persist passwords itself. It builds the UserPassword from
 * the user of the current principal.
 *
 */
@LogicForConfig(InMemoryPasswordRepositoryConfig.class)
public class InMemoryPasswordRepository implements UserPasswordRepository {

    private final InMemoryPasswordRepositoryConfig config;
    private final UserPrincipal principal;

    @Inject
    @Builder
    public InMemoryPasswordRepository(final InMemoryPasswordRepositoryConfig config, final UserPrincipal principal) {
        this.config = config;
        this.principal = principal;
    }

    /**
     * Returns a UserPassword based on the user of the current principal.
     *
     * @param userId the identity of the user
     * @return UserPassword with the hash functions, encoding and validity duration as set in config
     */
    @Override
    public UserPassword getUserPassword(final UserIdentity userId) {
        // The user data always comes from the injected principal, whatever userId is passed, so a
        // call for another user still reads the principal's user. The hash functions, encoding and
        // validity duration are read from config on every call.
        return PersistentUserBasedUserPassword.ofUser(userId, principal.userOptional())
                                              .hashFunction(config.getHashFunction())
                                              .legacyHashFunctions(config.getLegacyHashFunctions())
                                              .checkUsingLatin1Encoding(config.isUseLatin1Encoding())
                                              .allowedPasswordValidityDuration(
                                                      config.getAllowedPasswordValidityDuration())
                                              .build();
    }
}
