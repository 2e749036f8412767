/*
 * Password service that reports every password as correct for every user and reports every change
 * and reset as succeeded, without storing or comparing anything. It keeps no state, so the
 * side-effect-free check can simply reuse the normal check.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.core.misc.authen.PasswordService;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.SideEffectFreePasswordCheck;
import com.taldezo.iam.core.misc.authen.result.PasswordChangeResult;
import com.taldezo.iam.core.misc.authen.result.PasswordCheckResult;
import com.taldezo.iam.core.misc.authen.result.PasswordResetResult;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@Plugin(description =
        "A password service that accepts any password and can not be used to set a new password or reset the password. "
        + "This password service is useful in a certificate environment where users don't have any passwords at all.")
@AllArgsConstructor
public class AcceptingPasswordService implements SideEffectFreePasswordCheck {

    @Override
    public PasswordCheckResult checkPassword(String userId, String password) throws PasswordServiceException {
        // True for any userId and password, including null or empty values.
        return new PasswordCheckResult(true);
    }

    @Override
    public PasswordChangeResult changePassword(String userId, String oldPassword, String newPassword,
            PasswordService.PasswordChangeContext context) throws PasswordServiceException {
        // The new password is discarded; only the success flag is set.
        return new PasswordChangeResult().setPasswordChangeSucceeded();
    }

    @Override
    public PasswordResetResult resetPassword(String userId, String newPassword,
            PasswordService.PasswordResetContext context) throws PasswordServiceException {
        // Like changePassword, nothing is stored; the result only carries the success flag.
        return new PasswordResetResult().setPasswordChangeSucceeded();
    }

    @Override
    public void setPasswordPolicy(PasswordPolicy policy) throws PasswordServiceException {
        // No password policy as this password service does not support the change of a password.
    }

    @Override
    public PasswordCheckResult checkPasswordWithoutSideEffects(String userId, String password)
            throws PasswordServiceException {
        // checkPassword touches no state here, so it already meets the side-effect-free contract.
        return checkPassword(userId, password);
    }
}
