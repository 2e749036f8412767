/*
 * Builds a read-only snapshot of a user's password state from an AuthUserBean: whether a password
 * exists, the latest change and generation dates, any pending order and any change enforcement.
 * Nullable bean values become empty Optionals, and an enforcement whose date has expired is
 * replaced by an enforce-at-next-login marker.
 */
package com.taldezo.iam.common.domain.model.password;

import com.taldezo.iam.core.domain.model.user.password.PasswordChangeEnforcement;
import com.taldezo.iam.core.domain.model.user.password.PasswordOrder;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Date;
import java.util.Optional;

@Builder(toBuilder = true)
@Getter
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PasswordInformation {

    private boolean passwordPresent;
    private Optional<Date> mostRecentPasswordChange;
    private Optional<Date> mostRecentPasswordGeneration;
    private Optional<PasswordOrder> passwordOrder;
    private Optional<PasswordChangeEnforcement> passwordChangeEnforcement;

    /**
     * The user must not be null, since every field is read from it directly or through the helpers
     * below.
     */
    public static PasswordInformation passwordInformation(final AuthUserBean user) {
        return PasswordInformation.builder()
                .passwordPresent(user.existsPasswordForUser())
                .mostRecentPasswordChange(Optional.ofNullable(user.getLatestPasswordChangeTimestamp()))
                .passwordOrder(passwordOrder(user))
                .passwordChangeEnforcement(passwordChangeEnforcement(user))
                .mostRecentPasswordGeneration(Optional.ofNullable(user.getPasswordGenerationDate()))
                .build();
    }

    private static Optional<PasswordOrder> passwordOrder(final AuthUserBean user) {
        if (user.getPasswordOrderUser() == null) {
            return Optional.empty();
        } else {
            // An order counts as present by its user alone, so the order date must be set whenever
            // the user is; a null date here throws a NullPointerException.
            return Optional.of(new PasswordOrder(user.getPasswordOrderUser(), user.getPasswordOrderDate().toInstant()));
        }
    }

    private static Optional<PasswordChangeEnforcement> passwordChangeEnforcement(final AuthUserBean user) {
        final PasswordChangeEnforcement enforcement = user.getPasswordChangeEnforcement();
        if (enforcement == null) {
            return Optional.empty();
        } else if (enforcement.isEnforcementDateExpired()) {
            return Optional.of(PasswordChangeEnforcement.enforceAtNextLogin());
        } else {
            return Optional.of(enforcement);
        }
    }
}
