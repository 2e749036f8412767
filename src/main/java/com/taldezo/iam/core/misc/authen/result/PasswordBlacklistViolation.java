package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;

import lombok.NonNull;

/**
 * Indicates that a password has been found on a blacklist. Blacklists are used to prevent the usage of passwords, e.g. from common password lists.
 */
public final class PasswordBlacklistViolation extends PasswordPolicyViolation {

    private static final String LIST_NAME_KEY = "blacklist";

    public PasswordBlacklistViolation(@NonNull String listName) {
        setDescription("Password matches one of the black list named \"" + listName + "\".");
        setStringResourceKey("pwd-on-blacklist");
        addParameter(LIST_NAME_KEY, listName);
    }

    public static PasswordBlacklistViolation demapify(MapifiedValues values) {
        // Reads the parameter stored under "blacklist". A missing entry yields null and fails the
        // constructor's null check.
        return new PasswordBlacklistViolation((String) parameters(values).get(LIST_NAME_KEY));
    }
}
