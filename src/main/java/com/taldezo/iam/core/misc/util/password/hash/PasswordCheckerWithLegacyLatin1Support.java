/*
 * Checks a plaintext password against a stored hash through a supplied PasswordHash. It first
 * tries the password as given. As a separate step, it can try a browser-style Latin-1 variant of
 * the password. Callers are expected to call isPasswordValid first and try areLegacyPasswordsValid
 * only after that fails.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * This class is used to detect if a password was created on a legacy Access Manager instance that used wrong latin1
 * encoding for some chars. The specific logic is:
 *
 * <ul>
 *   <li>Check if the correct password is valid.
 *   <li>If the correct password is invalid, check if the hash matches the correct password encoded in different wrong
 *       latin1 encodings
 * </ul>
 */
@RequiredArgsConstructor(
        access = AccessLevel.PACKAGE,
        onConstructor = @__(@SuppressFBWarnings(justification = "generated code")))
@Builder
public class PasswordCheckerWithLegacyLatin1Support {

    private static final ELogger LOG = ELoggerFactory.getLogger(PasswordCheckerWithLegacyLatin1Support.class);

    // Lombok's @NonNull makes construction throw NullPointerException when any of these three
    // values is null.
    private final @NonNull PasswordHash hashFunction;
    private final byte @NonNull [] storedPasswordHash; // stored hash of the password

    private final @NonNull String passwordToCheck; // plain password to check

    // This field is already initialized, so Lombok leaves it out of the generated required-args
    // constructor.
    private final Latin1PasswordVariants latin1PasswordVariants = new Latin1PasswordVariants();

    public boolean isPasswordValid() {
        return isPasswordHashValid(passwordToCheck);
    }

    public boolean areLegacyPasswordsValid() {
        // If no variant is produced, the result is false without any hashing or logging.
        return latin1PasswordVariants
                .browserStyleLatin1PasswordVariant(passwordToCheck)
                .map(variant -> {
                    LOG.debug("Checking legacy latin 1 encodings of the password...");
                    return isPasswordHashValid(variant);
                })
                .orElse(false);
    }

    private boolean isPasswordHashValid(String password) {
        try {
            // Any runtime failure while re-hashing, such as a malformed stored hash, counts as a
            // mismatch. Neither public method throws because of the hash function.
            return hashFunction.checkPasswordHash(password, storedPasswordHash);
        } catch (RuntimeException e) {
            // failure when attempting to re-hash the password
            return false;
        }
    }
}
