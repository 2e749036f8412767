package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.password.PasswordPolicyViolation;
import com.taldezo.iam.core.misc.authen.PasswordPolicyCheck;
import com.taldezo.iam.core.misc.authen.PasswordServiceException;
import com.taldezo.iam.core.misc.authen.result.PasswordTooYoungViolation;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.List;

import static com.taldezo.iam.core.misc.authen.PasswordPolicyCheck.PolicyCheckContext.VOLUNTARY_CHANGE;
import static com.google.common.collect.Lists.newArrayList;

/**
 * Password Policy Check to ensure that the old (existing) password has a minimum age before a new password can be set.
 * <p>
 * This is to make password rotation harder to perform.
 * </p>
 * <p>
 * <b>Note:</b> This check does only check the minimum age of the current password if this information is made
 * available for us in the user data (latest-password-change-timestamp). Whether this is the case may depend on the
 * configuration of the underlying user persister.
 * </p>
 * <p>
 * <b>Note:</b> This check should not be performed if the user is forced to change the password.
 * </p>
 */
@Plugin(displayName = "Age Check Password Policy", description = "A password policy check that tests that the existing password has a minimum age before a "
        + "new password can be set. This can be used to make password rotation harder to perform." +
        "<p><b>Note:</b> This plugin does only check the minimum age of the current password if this information is " +
        "made available in the user data (latest-password-change-timestamp). " +
        "Whether this is the case, may depend on the configuration of the underlying user persister.</p>" +
        "<p><b>Note:</b> This check should not be performed if the user is forced to change the password.</p>")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PwdPolicyAgeCheck implements PasswordPolicyCheck {

    /**
     * Only voluntary changes are checked. Forced and reset changes are excluded, so a user who
     * must change the password is never blocked by age.
     */
    private final List<PolicyCheckContext> suitableContexts = newArrayList(VOLUNTARY_CHANGE);

    @IntegerProperty(displayName = "Minimum password age [secs]", description = "The minimum required age of the old (current) password in seconds before a "
            + "new may be set.", optional = false, minValue = 0, exampleValues = { 60, 3600, 86400 })
    private int minRequiredPasswordAge;

    @Override
    public PasswordPolicyViolation validatePassword(String passwordToValidate, String oldPassword, PasswordHash usedPasswordHashFunction,
            AuthUserBean userData) throws PasswordServiceException {

        // Without user data there is nothing to measure, so the password is accepted.
        if (userData == null) {
            return null;
        }

        Date lastPwdChange = userData.getLatestPasswordChangeTimestamp();
        Date now = new Date();

        if (lastPwdChange != null) {

            // Milliseconds are truncated to whole seconds, so 1999 ms counts as 1 s. Example: last
            // change 90 s ago with a minimum of 3600 gives 90 < 3600, a violation. A change
            // timestamp in the future gives a negative difference and is reported as too young.
            int diffSeconds = (int) ((now.getTime() - lastPwdChange.getTime()) / 1000);
            // A minimum of 0 only fails for negative differences.
            if (diffSeconds < minRequiredPasswordAge) {
                return new PasswordTooYoungViolation(minRequiredPasswordAge, diffSeconds, now);
            } else {
                return null;
            }
        }
        // nothing known about existing password. So we allow this situation..
        return null;
    }

    @Override
    public boolean isSuitableFor(PolicyCheckContext context) {
        // This is a membership test on a fixed list, so any context not listed skips this check.
        return suitableContexts.contains(context);
    }

}
