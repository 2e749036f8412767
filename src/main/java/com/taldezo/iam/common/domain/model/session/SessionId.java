/*
 * Validated session identifier: the compact constructor accepts only 2 to 256 printable ASCII
 * characters without spaces, and generateSessionId wraps IdentityStringGenerator output, which
 * passes through that same check.
 */
package com.taldezo.iam.common.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.service.session.IdentityStringGenerator;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * The session ID uniquely identifies the IamSession.
 */
public record SessionId(String id) {

    public static final int MAX_SESSION_ID_LENGTH = 256;

    // Printable ASCII characters (0x21-0x7E), at least 2 and at most MAX_SESSION_ID_LENGTH of them
    private static final Pattern ALLOWED_ID =
            Pattern.compile("[\\x21-\\x7E]{2,%d}".formatted(MAX_SESSION_ID_LENGTH));

    /**
     * The blank check runs first so blank input gets its own message, e.g. "a b" passes it but
     * then fails the pattern because space 0x20 lies outside the range.
     */
    public SessionId {
        ViolationException.checkTrue(StringUtils.isNotBlank(id), "SessionId must not be blank");
        ViolationException.checkTrue(isValidSessionId(id), "Invalid SessionId: " + LogUtil.logSafeString(id));
    }

    public static boolean isValidSessionId(String id) {
        return ALLOWED_ID.matcher(id).matches();
    }

    public static SessionId generateSessionId() {
        return new SessionId(IdentityStringGenerator.generateIdentityString());
    }
}
