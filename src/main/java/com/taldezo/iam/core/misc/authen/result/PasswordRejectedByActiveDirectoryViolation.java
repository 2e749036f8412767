/*
 * A parameterless password-policy violation for a password that could not be validated against the
 * directory's policy; it only sets a description and a string resource key.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

public final class PasswordRejectedByActiveDirectoryViolation extends PasswordPolicyViolation {

    public PasswordRejectedByActiveDirectoryViolation() {
        setDescription("The password has been rejected because it could not be validated against a password policy from the configured active directory.");
        setStringResourceKey("new-password-backend-constraints");
    }

    /**
     * The map is ignored because no parameters are ever stored.
     */
    public static PasswordRejectedByActiveDirectoryViolation demapify(MapifiedValues values) {
        return new PasswordRejectedByActiveDirectoryViolation();
    }

}
