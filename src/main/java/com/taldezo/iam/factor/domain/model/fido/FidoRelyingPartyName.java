/*
 * Wraps a relying party name as a display name capped at 255 characters, with a factory that
 * builds one and a boolean check against the same limit.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * Defines the name of the Relying Party
 */
@EqualsAndHashCode(callSuper = true)
public final class FidoRelyingPartyName extends FidoDisplayName {
    private static final ELogger LOG = ELoggerFactory.getLogger(FidoRelyingPartyName.class);
    private static final int MAXIMAL_LENGTH = 255;

    private FidoRelyingPartyName(@NonNull String name) throws IllegalArgumentException {
        super(name, MAXIMAL_LENGTH);
    }

    public static FidoRelyingPartyName relyingPartyName(String name) {
        return new FidoRelyingPartyName(name);
    }

    /**
     * Runs the inherited sanitize check with the same maximum length and turns its
     * IllegalArgumentException into false, logging the cause at debug level, so callers can test
     * input before calling relyingPartyName.
     */
    public static boolean isValid(String name) {
        try {
            sanitize(name, MAXIMAL_LENGTH);
            return true;
        } catch (IllegalArgumentException e) {
            LOG.debug(String.format("The given string is not a valid FIDO relying party name. Cause: %s", e.getMessage()));
            return false;
        }
    }
}
