package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

/**
 * Indicates that a non-unique password has been used, but unique password across services is required.
 */
public final class PasswordNotUniqueAcrossServicesViolation extends PasswordPolicyViolation {

    public PasswordNotUniqueAcrossServicesViolation() {
        setDescription("This password is already used in another service.");
        setStringResourceKey("pwd-not-unique-violation");
    }

    /**
     * The violation has no parameters, so the values are not read.
     */
    public static PasswordNotUniqueAcrossServicesViolation demapify(MapifiedValues values) {
        return new PasswordNotUniqueAcrossServicesViolation();
    }
}
