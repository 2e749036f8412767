/*
 * Value object wrapping a validated application ID. The private constructor forces creation
 * through the static factory, and toString returns the bare ID.
 */
package com.taldezo.iam.flow.api.domain.model.flow;

import static lombok.AccessLevel.PRIVATE;

import lombok.AllArgsConstructor;
import lombok.Value;

import org.apache.commons.lang3.Validate;

@Value
@AllArgsConstructor(access = PRIVATE)
public class ApplicationId {

    /**
     * Checks blankness, then length, then the pattern. For example, "my-app" passes, "My App"
     * fails the pattern, and a 31-character ID fails the length check.
     */
    public static ApplicationId applicationId(String applicationId) {
        Validate.notBlank(applicationId);
        Validate.isTrue(applicationId.length() <= APPLICATION_ID_MAX_LENGTH);
        Validate.matchesPattern(applicationId, APPLICATION_ID_PATTERN);

        return new ApplicationId(applicationId);
    }

    public static final String APPLICATION_ID_PATTERN = "[a-z0-9_-]+";
    public static final int APPLICATION_ID_MAX_LENGTH = 30;

    private final String applicationId;

    @Override
    public String toString() {
        return applicationId;
    }
}
