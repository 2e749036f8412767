package com.taldezo.iam.servicecontainer.app.domain.model.task.xmlimporter;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.UserPersister;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

/**
 * This Password Policy Check is specifically designed for the XML Importer. It will reject a new username,
 * if a user with that username already exists in the user persister.
 */
public class UniqueUsernamePolicy implements PasswordPolicyCheck {

    private final UserPersister userPersister;

    /**
     * Creates a new Password Policy that checks if a given username is already in use.
     *
     * @param userPersister
     *            The user persister to use.
     */
    public UniqueUsernamePolicy(UserPersister userPersister) {
        this.userPersister = userPersister;
    }

    /**
     * Only the username is used. The password, hash function and user data parameters are ignored.
     */
    @Override
    public PasswordPolicyViolation validatePassword(String username, String oldPassword,
            PasswordHash usedPasswordHashFunction, AuthUserBean userData) throws PasswordServiceException {
        try {
            // The lookup only tests whether the user exists, and the returned user is discarded. A
            // successful lookup falls through to a violation.
            userPersister.getPersistentUserByName(username);
        } catch (NotFoundException e) {
            // since we are looking for the uniqueness, the user not found exception is fine
            return null;
        } catch (PersisterException e) {
            // Other persister failures are rethrown, so a lookup that fails is never taken as
            // proof that the name is unique.
            throw new PasswordServiceException("Could not check if the username is already in use.", e);
        }

        PasswordPolicyViolation violation = new PasswordPolicyViolation();
        violation.setDescription("The username is already in use.");
        return violation;
    }

    @Override
    public boolean isSuitableFor(PolicyCheckContext context) {
        // Applies in every context.
        return true;
    }
}
