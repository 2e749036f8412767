/*
 * Wraps the UserPassword from an inner repository so that password handling goes through
 * end-to-end decryption tied to the current encryption session. The inner repository supplies the
 * stored password, the decryption service handles decryption and session creation, and the
 * provider gives the session at each call. A failed action is reported to the decryption service
 * for that session.
 */
package com.taldezo.iam.common.domain.model.password.repository;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.application.configuration.password.repository.DefaultE2eEncryptionPasswordRepositoryConfig;
import com.taldezo.iam.common.domain.model.password.DefaultE2eEncryptionUserPassword;
import com.taldezo.iam.common.domain.model.password.UserPassword;
import com.taldezo.iam.common.domain.service.e2ee.PasswordDecryptionService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Optional;

/**
 * A decorating password repository which applies password decryption (E2EE) on top of an
 * internal password repository.
 * <p>
 * It uses the {@linkplain E2eEncryptionSession encryption session} and delegates to the
 * internal password repository for the actual password.
 */
@LogicForConfig(DefaultE2eEncryptionPasswordRepositoryConfig.class)
public class DefaultE2eEncryptionPasswordRepository implements UserPasswordRepository {

    /**
     * This field is a Provider rather than a session, so the session is fetched each time a method
     * runs instead of once at construction.
     */
    private final Provider<E2eEncryptionSession> session;
    private final PasswordDecryptionService passwordDecryptionService;
    private final UserPasswordRepository internalUserPasswordRepository;

    @Inject
    @Builder
    public DefaultE2eEncryptionPasswordRepository(Provider<E2eEncryptionSession> session,
            PasswordDecryptionService passwordDecryptionService,
            UserPasswordRepository internalUserPasswordRepository) {
        this.session = session;
        this.passwordDecryptionService = passwordDecryptionService;
        this.internalUserPasswordRepository = internalUserPasswordRepository;
    }

    @Override
    public UserPassword getUserPassword(UserIdentity userId) {
        // The inner lookup runs first, so any exception it throws ends the call before a session
        // is fetched.
        UserPassword internalUserPassword = internalUserPasswordRepository.getUserPassword(userId);
        return DefaultE2eEncryptionUserPassword.builder()
                .decryptionService(passwordDecryptionService)
                .e2eEncryptionSession(session.get())
                .internalUserPassword(internalUserPassword)
                .build();
    }

    @Override
    public void handleFailedAction() {
        // Passes the current session to the decryption service and does nothing else.
        passwordDecryptionService.handleFailedPasswordCheck(session.get());
    }

    @Override
    public Optional<E2eEncryptionSession> createNewE2eEncryptionSession(
            E2eEncryptionSession.E2eEncryptionUseCase useCase) {
        // Overrides the interface default, which returns empty, and Optional.of would throw if the
        // service returned a null session.
        return Optional.of(passwordDecryptionService.createE2eEncryptionSession(useCase));
    }
}
