package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.UserValidator;

import java.util.List;

/**
 * Internal utility class for determining validity of user beans
 *
 */
public final class PersistentUserValidator {

    /**
     * Returns <code>true</code> if the provided user bean is not valid or any of the given user validators
     * rejects it.
     *
     * @param user           the user bean to check
     * @param userValidators the user validators to be applied, may be <code>null</code>
     */
    public static boolean isInvalid(PersistentUser user, List<UserValidator> userValidators) {
        // The user's own validity is checked first; an invalid user is rejected before any
        // validator runs.
        if (!user.getUserValidity().isValid()) {
            return true;
        }
        // Null means no extra validators. An empty list also ends with false.
        if (userValidators == null) {
            return false;
        }
        for (UserValidator validator : userValidators) {
            // The first rejecting validator ends the check, and later validators are not called.
            if (!validator.validateUser(user)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Blocks instantiation, including through reflection.
     */
    private PersistentUserValidator() {
        throw new AssertionError();
    }
}
