/*
 * Holds a User-Agent header value after checking that it is non-blank US-ASCII and cutting it to
 * at most MAXIMAL_LENGTH characters; the value is kept untrimmed.
 */
package com.taldezo.iam.common.domain.model.request;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nonnull;

import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Value
@Accessors(fluent = true)
public class UserAgentRequestHeader {

    static final int MAXIMAL_LENGTH = 4000;

    private static final ELogger LOG = ELoggerFactory.getLogger(UserAgentRequestHeader.class);

    @NonNull private String value; // no trim

	private UserAgentRequestHeader(@NonNull String value) {
        // Both checks throw IllegalArgumentException and run on the full input, before truncation,
        // so a long value with non-ASCII text past the cut is still rejected.
        Validate.notBlank(value);
        Validate.matchesPattern(value, "\\p{ASCII}+",
                "User-Agent request header contains non US-ASCII characters!");
        this.value = truncateIfNecessary(value);
    }

    @Nonnull
    private static String truncateIfNecessary(@Nonnull String value) {
        if (value.length() > MAXIMAL_LENGTH) {
            LOG.info(String.format(
                    "User-Agent request header contains %d characters and is too long."
                    + " Only the first %d characters will be considered.",
                    value.length(),
                    MAXIMAL_LENGTH));
        }
        // A 4500-character value is logged and cut to its first 4000 characters; exactly 4000
        // passes unchanged without a log entry.
        return StringUtils.truncate(value, MAXIMAL_LENGTH);
    }

	public static UserAgentRequestHeader userAgent(String value) {
		return new UserAgentRequestHeader(value);
	}

	@Override
	public String toString() {
		return String.format("User-Agent: %s", value);
	}
}
