/*
 * Rejects a new password that equals the user's current password or one kept in the password
 * history, by asking a history-aware hash function to compare it with the user's stored hash
 * value. validatePassword returns a violation object, or null when the password passes.
 * isSuitableFor limits the check to self-service resets and password changes. The check only has
 * an effect when a user record, a stored hash and a PasswordHashWithHistory are all supplied;
 * otherwise the password passes.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordHistoryViolation;
import com.taldezo.iam.core.misc.authen.result.PasswordSameAsOldViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHashWithHistory;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHistoryHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "A password policy check that tests whether the new password is the same as one in the"
    + " password history (i.e. a previously used password).<br/>"
    + "The number of \"forbidden\" used passwords (= the password history length) is defined by the password hash"
    + " plugin passed to this plugin when performing the check."
    + "<p><b>IMPORTANT:</b> If using this policy check, the used password hash function <em>must</em> support"
    + " password histories. Use the \"History Password Hash\" plugin.</p>"
    + "<p><b>Performance considerations:</b> For every entry in the password history a hash will be calculated."
    + " With growing password history length (the maximum of which is configured in \"History Password Hash\")"
    + " the performance of this check degrades linearly.</p>",
    displayName = "History Password Policy")
@Builder
@NoArgsConstructor
public final class PwdPolicyHistoryCheck implements PasswordPolicyCheck {

    private static final ELogger LOG = ELoggerFactory.getLogger(PwdPolicyHistoryCheck.class);

    /**
     * Contexts in which the check applies; LOGIN and RESET_BY_ADMIN are not listed, so
     * isSuitableFor returns false for them.
     */
    private final List<PolicyCheckContext> suitableContexts = Arrays.asList(
        PolicyCheckContext.RESET_BY_USER, PolicyCheckContext.MANDATORY_CHANGE, PolicyCheckContext.VOLUNTARY_CHANGE);

    @Override
    public PasswordPolicyViolation validatePassword(
            final String passwordToValidate, final String oldPassword,
            final PasswordHash usedPasswordHashFunction, final AuthUserBean userData) throws PasswordServiceException {
        // A null password fails at once with NullPointerException, before any other argument is
        // looked at; a missing user or hash function, by contrast, only makes the check pass.
        Objects.requireNonNull(passwordToValidate, "passwordToValidate must not be null");
        if (userData != null && usedPasswordHashFunction != null) {
            // A hash function without history support cannot answer the history question, so a
            // warning is logged on every such call and the password passes instead of being
            // rejected.
            if (!(usedPasswordHashFunction instanceof PasswordHashWithHistory)) {
                LOG.warn(LogTypes.SERVER_INFO_SYS, "The password hash function \""
                    + usedPasswordHashFunction.getClass().getName()
                    + "\" does not support password histories. Consider using the plugin \""
                    + PasswordHistoryHash.class.getName() + "\" to make it work.");
                return null;
            }
            PasswordHashWithHistory hashFunction = (PasswordHashWithHistory) usedPasswordHashFunction;
            // The stored hash value is the single input for both comparisons below; a user with no
            // stored hash (null) has nothing to compare against and passes.
            byte[] hashValue = userData.getPasswordHash();
            if (hashValue == null) {
                return null;
            }
            // The current password is tested first, so reusing it yields the more specific
            // same-as-old violation rather than a history violation.
            if (hashFunction.checkPasswordHash(passwordToValidate, hashValue)) {
                return new PasswordSameAsOldViolation();
            }
            if (hashFunction.isPasswordInHistory(passwordToValidate, hashValue)) {
                // The violation carries the hash function's maximum history length, not which
                // entry matched: with a limit of 5, reusing any of the remembered passwords
                // reports 5.
                return new PasswordHistoryViolation(hashFunction.getMaxPasswordHistoryLength());
            }
        }
        return null;
    }

    @Override
    public boolean isSuitableFor(final PolicyCheckContext context) {
        // Membership test on the fixed list above; a null context is not in it, so it yields
        // false.
        return this.suitableContexts.contains(context);
    }
}
