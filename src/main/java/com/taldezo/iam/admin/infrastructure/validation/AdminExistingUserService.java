/*
 * Answers whether a user exists by looking the id up in the managed user repository.
 */
package com.taldezo.iam.admin.infrastructure.validation;

import com.taldezo.iam.admin.api.domain.service.user.ManagedUserRepository;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import jakarta.inject.Inject;

public final class AdminExistingUserService implements ExistingUserService {

    private final ManagedUserRepository userRepository;

    @Inject
    public AdminExistingUserService(ManagedUserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    public boolean existsUser(UserId userId) {
        // Only presence matters: any found user yields true, and an empty result yields false.
        return userRepository.findById(userId).isPresent();
    }

}
