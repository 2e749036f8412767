package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

import rocks.xmpp.precis.PrecisProfiles;

/**
 * A base class for user friendly names of a relying party and the FIDO users.
 *
 * <p>For details on valid display names refer to {@linkplain FidoDisplayName#sanitize(String, int)}.
 */
@Data
public abstract class FidoDisplayName {

    private static final ELogger LOG = ELoggerFactory.getLogger(FidoDisplayName.class);

    private final @NonNull String name;

    protected FidoDisplayName(@NonNull String name, int maximalLength) throws IllegalArgumentException {
        this.name = sanitize(name, maximalLength);
    }

    /**
     * Sanitize the given WebAuthn display name.
     *
     * <p>The implementation checks that the name is not longer than the given maximal length and enforces the
     * PRECIS nickname profile on it.</p>
     *
     * @throws IllegalArgumentException if the name is longer than the given maximal length
     */
    static String sanitize(@NonNull String name, int maximalLength) {
        // The limit counts UTF-16 chars of the raw input, before PRECIS enforcement, so a name of
        // exactly maximalLength chars passes.
        if (name.length() > maximalLength) {
            // Only the first half of the allowed length goes to the log; with maximalLength 64, at
            // most 32 characters are logged.
            LOG.debug(String.format("Display name starting with '%s' is too long."
                            + " Expected in total at most '%d' characters but got '%d'",
                    LogUtil.logSafeString(StringUtils.truncate(name, maximalLength / 2)),
                    maximalLength, name.length()));
            throw new IllegalArgumentException(
                    String.format("Display name is too long. Expected in total at most '%d' characters but got '%d'",
                            maximalLength, name.length()));
        }

        // The nickname form returned here may differ from the input, and it is this form that is
        // stored and compared.
        return PrecisProfiles.NICKNAME.enforce(name);
    }

    /**
     * @return the sanitized name.
     */
    @Override
    public String toString() {
        return name;
    }
}
