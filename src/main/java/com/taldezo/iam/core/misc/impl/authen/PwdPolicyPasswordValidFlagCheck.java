/*
 * Accepts or rejects a password solely from a boolean flag stored in the user's context data under
 * a configured key, without looking at the password itself. The flag is read as a Boolean, parsed
 * from a String, or taken from defaultValue when absent, and is then compared with validIfTrue to
 * decide whether a violation is returned. Without a user record the check passes.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordValidFlagViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.collect.Lists;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;

/** Implementation of a password policy based on a user property which determines the validity of the presented
 * password. */
@Plugin(description = "A password policy check that evaluates a password's validity according to a user property."
    + " Passwords to be verified are accepted or rejected based exclusively on the boolean value of a specific"
    + " context data field of the user record. The context data key is arbitrary and must be specified in the"
    + " configuration. The semantic of the property's value is <i>\"true\" means \"accept password\"</i>."
    + " The semantic may be inverted if required such that <i>\"true\" means \"reject password\"</i>."
    + "<p/>This feature can be used to selectively allow/reject passwords on a user basis (e.g. for password change).",
    displayName = "Valid Flag Password Policy")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PwdPolicyPasswordValidFlagCheck implements PasswordPolicyCheck {

    /**
     * The check applies at LOGIN, RESET_BY_USER and VOLUNTARY_CHANGE only; admin resets and
     * mandatory changes are not listed.
     */
    private final List<PolicyCheckContext> suitableContexts = Lists.newArrayList(
        PolicyCheckContext.LOGIN, PolicyCheckContext.RESET_BY_USER, PolicyCheckContext.VOLUNTARY_CHANGE);

    /**
     * Mandatory key looked up in the user's context data map; if the map has no value for it,
     * defaultValue is used.
     */
    @StringProperty(description = "Context data key of the boolean user property specifying the password's validity."
        + " Expected values of this property are <code>true</code> and <code>false</code>.",
        optional = false,
        suggestedValues = {"password-valid", "password-invalid"})
    private String contextDataKey;
    /**
     * When true, a flag of true means accept; when false, the meaning is inverted. An instance
     * created without configuration holds the Java default false, not the annotated true.
     */
    @BooleanProperty(description = "Specifies the meaning of the password validity flag: The default interpretation is"
        + " to accept a password if the value is <code>true</code>. You may invert the behavior such that passwords are"
        + " rejected when the value is <code>true</code>.",
        defaultValue = "true",
        optional = true)
    private boolean validIfTrue;
    /**
     * Used as the flag value itself when the key is missing, so it goes through the same
     * validIfTrue comparison below: with defaultValue true and validIfTrue false, a user without
     * the flag is rejected.
     */
    @BooleanProperty(description = "Specifies the default value of the password validity flag if the value is"
        + " unspecified or not set in a user record. The value of <code>valid-if-true</code> has no influence on this"
        + " property.",
        defaultValue = "true",
        optional = true)
    private boolean defaultValue;

    @Override
    public PasswordPolicyViolation validatePassword(
            String passwordToValidate, String oldPassword, PasswordHash usedPasswordHashFunction,
            AuthUserBean userData) throws PasswordServiceException {
        if (userData == null) {
            return null;
        }

        Object validObj = userData.getContextData().get(contextDataKey);
        boolean valid;
        if (validObj == null) {
            valid = defaultValue;
        } else if (validObj instanceof Boolean) {
            valid = (Boolean) validObj;
        } else if (validObj instanceof String) {
            // Strings go through BooleanUtils.toBoolean, which accepts values such as "true" or
            // "yes" regardless of case; any other text, including "false" or a misspelling,
            // becomes false rather than an error.
            valid = BooleanUtils.toBoolean((String) validObj);
        } else {
            // Any other value type, such as an Integer 1, cannot be interpreted, so validation
            // aborts with an exception instead of passing or failing the password.
            throw new PasswordServiceException("Unable to parse password valid flag from user context data with"
                + "key " + contextDataKey);
        }

        // XOR is true when the flag and the expected meaning differ: validIfTrue true with valid
        // false, or validIfTrue false with valid true, gives a violation, while equal values pass.
        if (validIfTrue ^ valid) {
            return new PasswordValidFlagViolation();
        }

        return null;
    }

    @Override
    public boolean isSuitableFor(PolicyCheckContext context) {
        return suitableContexts.contains(context);
    }
}
