/*
 * Wraps an optional SMS message id. An id counts as existing only when it is present and not
 * blank. Callers should check exists() before getId().
 */
package com.taldezo.iam.common.domain.model.sms;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@ToString
@EqualsAndHashCode
public final class SmsMessageId {
    private final Optional<String> id;

    public boolean exists() {
        return id.isPresent() && !StringUtils.isBlank(id.get());
    }

    /**
     * Unwraps the Optional without checking for blanks, so a present but blank id is returned here
     * even though exists() reports false.
     */
    public String getId() throws IllegalStateException {
        return id.get();
    }
}
