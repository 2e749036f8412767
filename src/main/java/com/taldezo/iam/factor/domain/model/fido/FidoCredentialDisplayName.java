/*
 * Display name for a FIDO credential, capped at 100 characters, whose checking is done by
 * FidoDisplayName with that limit. credentialDisplayName may throw IllegalArgumentException;
 * isValid runs sanitize with the same limit and reports the outcome as a boolean.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

@EqualsAndHashCode(callSuper = true)
public final class FidoCredentialDisplayName extends FidoDisplayName {

    private static final ELogger LOG = ELoggerFactory.getLogger(FidoCredentialDisplayName.class);
    public static final int MAXIMAL_LENGTH = 100;

    private FidoCredentialDisplayName(@NonNull final String name) {
        super(name, MAXIMAL_LENGTH);
    }

    public static FidoCredentialDisplayName credentialDisplayName(final String name) throws IllegalArgumentException {
        return new FidoCredentialDisplayName(name);
    }

    /**
     * Only IllegalArgumentException is turned into false and logged at debug level; any other
     * exception from sanitize propagates to the caller.
     */
    public static boolean isValid(final String name) {
        try {
            sanitize(name, MAXIMAL_LENGTH);
            return true;
        } catch (IllegalArgumentException e) {
            LOG.debug(String.format("The given string is not a valid FIDO credential display name. Cause: %s", e.getMessage()));
            return false;
        }
    }

}
