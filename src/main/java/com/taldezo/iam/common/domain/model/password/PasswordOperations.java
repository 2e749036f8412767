/*
 * Applies password changes to a single AuthUserBean: generating a new secret, forcing a change at
 * next login, deleting the password, or recording who ordered one. The other mutators return this
 * so calls can be chained, while generatePassword returns the plain password and so has to end a
 * chain.
 */
package com.taldezo.iam.common.domain.model.password;

import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.core.domain.model.user.password.PasswordChangeEnforcement;
import com.taldezo.iam.core.domain.model.user.password.PasswordOrder;
import com.taldezo.iam.core.misc.authen.SecretStringGenerator;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;

import lombok.AllArgsConstructor;
import lombok.Builder;

import java.time.Instant;
import java.util.Date;

@Builder
@AllArgsConstructor
public class PasswordOperations {

    private AuthUserBean user;

    private SecretStringGenerator generator;

    private PasswordHash hashFunction;

    public Password generatePassword() {
        final String newPassword = generator.createString(user);
        // The hash function is handed to the bean along with the plain text; only the returned
        // Password keeps the clear value.
        user.setPassword(newPassword, hashFunction);

        final Date now = new Date();
        user.setPasswordGenerationDate(now);
        user.setPasswordDeliveryDate(now);
        // A pending order is cleared because the new password fulfils it.
        user.resetPasswordOrder();

        return PasswordImpl.passwordOf(newPassword);
    }

    public PasswordOperations enforceChangeAtNextLogin() {
        user.forcePasswordChange(PasswordChangeEnforcement.enforceAtNextLogin());
        return this;
    }

    public PasswordOperations deletePassword() {
        user.deletePassword();
        // The change timestamp, enforcement and generation date are cleared with the password so
        // none of them outlives it.
        user.setLatestPasswordChangeTimestamp(null);
        user.resetPasswordChangeEnforcement();
        user.setPasswordGenerationDate(null);

        return this;
    }

    public PasswordOperations orderPassword(final String orderedBy) {
        user.setPasswordOrder(new PasswordOrder(orderedBy, Instant.now()));
        return this;
    }

}
