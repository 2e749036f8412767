/*
 * Resolves a caller-supplied username into the UserId of an existing user. The name is first
 * checked for blankness and length, then transformed by UriUserIdTransformer into an ID string,
 * and finally checked against ExistingUserService. Invalid input, a transformation error and an
 * unknown user all surface as NonexistentUserException.
 */
package com.taldezo.iam.admin.infrastructure.service.user;

import com.taldezo.iam.admin.infrastructure.validation.ExistingUserService;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.application.exception.UsernameTransformationException;
import com.taldezo.iam.common.infrastructure.targetuser.UriUserIdTransformer;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.apache.commons.lang3.StringUtils;

public final class UserIdResolver {
    /**
     * A 500-character name passes the length check and a 501-character name is rejected before any
     * transformation.
     */
    private static final int MAX_USERNAME_LENGTH = 500;

    private final Provider<UriUserIdTransformer> uriUserIdTransformer;
    private final Provider<ExistingUserService> existingUserService;

    @Inject
    public UserIdResolver(
            Provider<UriUserIdTransformer> uriUserIdTransformer, Provider<ExistingUserService> existingUserService) {
        this.uriUserIdTransformer = uriUserIdTransformer;
        this.existingUserService = existingUserService;
    }

    public UserId resolve(String providedUsername) {
        validateUsername(providedUsername);
        try {
            String transformedUserId = uriUserIdTransformer.get().transform(providedUsername);
            UserId userId = UserId.userId(transformedUserId);
            if (!existingUserService.get().existsUser(userId)) {
                // Reached when the transformation succeeds but no user has the resulting ID, so
                // the message can include both the name and the ID.
                throw new NonexistentUserException(providedUsername, userId);
            }
            return userId;
        } catch (UsernameTransformationException e) {
            throw new NonexistentUserException(providedUsername);
        }
    }

    private static void validateUsername(String providedUsername) {
        // StringUtils.isBlank is true for null, empty and whitespace-only names, so a null name is
        // rejected here before its length is read.
        if (StringUtils.isBlank(providedUsername) || providedUsername.length() > MAX_USERNAME_LENGTH) {
            throw new NonexistentUserException(providedUsername);
        }
    }
}
