/*
 * Sends hash creation to one configured PasswordHash and verification to a list of them. This lets
 * stored hashes from several algorithms be checked while new hashes use a single algorithm.
 * checkPasswordHash tries the list in order and stops at the first entry that accepts the
 * password.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Plugin(
    description = "Combined password hash plugin that uses one defined <code>PasswordHash</code> for hash generation and a list of <code>PasswordHash</code> functions " +
        "for checking / verification. Verification is passed, if one of the configured hashes can verify the password with its hash."
)
public class CombinedPasswordHash implements PasswordHash {

    @PluginProperty(
        description = "The hash function used to generate password hashes.",
        optional = false)
    private PasswordHash hashForGeneration;

    @PluginListProperty(
        description = "List of hash functions used to verify a given password/hash pair. Verification succeeds, if at least on function can verify the pair.",
        optional = false,
        minElements = 1)
    private List<PasswordHash> hashesForVerification;

    @Override
    public byte[] getPasswordHash(String password) {
        return hashForGeneration.getPasswordHash(password);
    }

    @Override
    public boolean checkPasswordHash(String password, byte[] passwordHash) {
        // List order affects only how much work is done before a match. An entry that throws
        // counts as no match, so the next one is still tried, and an empty list gives false.
        for (PasswordHash hash : hashesForVerification) {
            if (checkSingleHash(hash, password, passwordHash)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only RuntimeExceptions are turned into false; Errors and other throwables pass through.
     */
    private static boolean checkSingleHash(final PasswordHash hash, final String password, final byte[] passwordHash) {
        try {
            return hash.checkPasswordHash(password, passwordHash);
        } catch (RuntimeException e) {
            return false;
        }
    }

}
