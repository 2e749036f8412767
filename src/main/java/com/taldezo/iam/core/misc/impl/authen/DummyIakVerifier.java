/*
 * Test verifier for initial activation keys that decides only from substrings, with no stored
 * keys. Availability depends only on whether the username contains "noiak". Both the normal and
 * the non-destructive check share one routine that ignores the username, and deleting a key
 * changes nothing.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.core.misc.authen.IakException;
import com.taldezo.iam.core.misc.authen.IakVerifier;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import java.util.Locale;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Dummy IAK Verifier for testing purposes. 
 * 
 */
@Plugin(description = "Dummy IAK (Initial Activation Key) Verifier "
    + "<p><ul><li>Users with a name containing \"noiak\" will have no IAK (case-insensitive)</li>"
    + "<li>Accepts all IAKs that contain the string \"ok\" (case-insensitive)</li>"
    + "<li>Throws an exception for all IAKs that contain the string \"exc\" (case-insensitive)</li>"
    + "<li>Rejects all other IAKs.</li></ul></p>"
    + "<p>This plugin has no configuration properties.</p>", displayName = "Dummy IAK Verifier")
@NoArgsConstructor
@Builder
public class DummyIakVerifier implements IakVerifier {

    @Override
    public boolean isIakAvailable(final String username) throws IakException {
        // Lower-casing with a fixed locale keeps the match independent of the server's default
        // locale; the username must not be null.
        return !username.toLowerCase(Locale.GERMAN).contains("noiak");
    }

    @Override
    public CheckResult checkIak(final String username, final String iak) throws IakException {
        // The username plays no part in the result, so a user reported as having no IAK is still
        // accepted when the key contains "ok".
        return checkIakInternal(iak);
    }

    private CheckResult checkIakInternal(final String iak) throws IakException {
        // A blank or null key counts as an ordinary wrong entry, not as an error.
        if (StringUtils.isBlank(iak)) {
            return CheckResult.INCORRECT_RETRY_POSSIBLE;
        }
        String lower = iak.toLowerCase(Locale.GERMAN);
        // "ok" is tested before "exc", so a key such as "OkExc" is accepted and never throws.
        if (lower.contains("ok")) {
            return CheckResult.CORRECT;
        }
        if (lower.contains("exc")) {
            throw new IakException("Exception thrown for testing.");
        }
        return CheckResult.INCORRECT_RETRY_POSSIBLE;
    }

    @Override
    public CheckResult checkIakNonDestructive(final String username, final String iak) throws IakException {
        // Nothing is used up by a check, so the non-destructive variant is identical to checkIak.
        return checkIakInternal(iak);
    }

    /**
     * Because nothing is deleted, isIakAvailable and checkIak answer the same before and after
     * this call.
     */
    @Override
    public void deleteIak(final String username) throws IakException {
        // NOOP
    }
}
