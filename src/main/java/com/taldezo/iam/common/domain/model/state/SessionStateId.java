/*
 * Wraps and validates the identifier of a session's server-side state, and generates new random
 * ones that pass the same checks.
 */
package com.taldezo.iam.common.domain.model.state;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifier of the server-side state of a session, consisting of exactly {@link #SESSION_STATE_ID_LENGTH}
 * characters a-z, A-Z and 0-9.
 */
public record SessionStateId(String id) {

    public static final int SESSION_STATE_ID_LENGTH = 18;

    /**
     * With a length of 18 the pattern is [A-Za-z0-9]{18}; matches() needs the whole id to fit, so
     * 17 or 19 characters or any symbol fail.
     */
    private final static Pattern SESSION_STATE_ID_FORMAT = Pattern.compile("[A-Za-z0-9]{%d}".formatted(SESSION_STATE_ID_LENGTH));

    public SessionStateId {
        // Runs before the format check, so a null or blank id fails here first.
        ViolationException.checkTrue(StringUtils.isNotBlank(id), "Session state ID must not be blank");
        ViolationException.checkTrue(isValidStateRepositoryKey(id), "Invalid session state ID: " + LogUtil.logSafeString(id));
    }

    public static boolean isValidStateRepositoryKey(String id) {
        return SESSION_STATE_ID_FORMAT.matcher(id).matches();
    }

    public static SessionStateId generateStateRepositoryKey() {
        // The new id still passes through the compact constructor and is validated like any other.
        final String newId = AlphanumericRandomStringGenerator.generateAlphanumericRandomString(SESSION_STATE_ID_LENGTH);
        return new SessionStateId(newId);
    }
}
