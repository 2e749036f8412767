package com.taldezo.iam.common.domain.model.password.repository;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.configuration.credential.PasswordRepositoryConfigForRequestAuthentication;
import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.common.domain.model.password.UserPassword;

import java.util.Optional;

/**
 * Repository to obtain a {@link UserPassword} aggregate.
 */
@LogicForConfig({
        // The interface is the logic for both repository config types, including the one used for
        // request authentication.
        PasswordRepositoryConfig.class,
        PasswordRepositoryConfigForRequestAuthentication.class})
public interface UserPasswordRepository {

    /**
     * Gets the {@link UserPassword} aggregate for the given user identity.
     *
     * @param userId the user identity
     * @return the {@link UserPassword} aggregate associated to the given user identity
     */
    UserPassword getUserPassword(UserIdentity userId);

    /**
     * Create a new encryption session for E2EE flows.
     *
     * @return the created {@link E2eEncryptionSession}, or empty if not supported (the default).
     */
    default Optional<E2eEncryptionSession> createNewE2eEncryptionSession(
            E2eEncryptionSession.E2eEncryptionUseCase useCase) {
        // Repositories without E2EE support return empty. DefaultE2eEncryptionPasswordRepository
        // overrides this to always create a session.
        return Optional.empty();
    }

    /**
     * Handles a failed action which requires a run of a password repository specific action.
     */
    default void handleFailedAction() {
        // by default, nothing to do for a specific repository
    }
}
