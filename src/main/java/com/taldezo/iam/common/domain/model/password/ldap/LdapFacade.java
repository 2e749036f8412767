/*
 * Gathers the directory operations that LdapUserPassword needs: checking, resetting and changing a
 * password, and loading and updating the user entity. LdapUserPassword calls findByIdentity in its
 * constructor and again after each password operation to refresh its cached user, and calls update
 * only from save.
 */
package com.taldezo.iam.common.domain.model.password.ldap;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.UserPasswordCheckResult;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;

import java.util.Optional;

/**
 * Delegation interface used by {@link LdapUserPassword} to decouple from managing the user using the ldap.
 */
public interface LdapFacade {

    UserPasswordCheckResult checkPassword(UserIdentity userId, Password password);

    PasswordResetResult resetPassword(UserIdentity userIdentity, Password password, PasswordService.PasswordResetContext context);

    /**
     * LdapUserPassword calls this only after the policy check on the old and new password has
     * passed, always with the ENFORCED context.
     */
    PasswordChangeResult changePassword(UserIdentity userIdentity, Password oldPassword, Password newPassword, PasswordService.PasswordChangeContext context);

    /**
     * An empty result means no user with that identity exists; LdapUserPassword then answers
     * checkPassword and changePassword without calling the password methods.
     */
    Optional<PersistentUser> findByIdentity(UserIdentity userIdentity);

    void update(PersistentUser persistentUser) throws UserEntityNotFoundException;
}
