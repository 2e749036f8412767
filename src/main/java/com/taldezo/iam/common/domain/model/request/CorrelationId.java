package com.taldezo.iam.common.domain.model.request;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifier for correlating different requests in different systems.
 */
public record CorrelationId(String id) {

    /**
     * Sentinel object indicating the unset correlation id.
     */
    public static final CorrelationId UNSET_CORRELATION_ID = new CorrelationId("no_correlation_id");

    /**
     * Rejects null, empty and whitespace-only ids.
     */
    public CorrelationId {
        ViolationException.checkTrue(StringUtils.isNotBlank(id), "CorrelationId must not be blank");
    }

    /**
     * @return true iff this correlation id is present, i.e. not the sentinel object
     */
    public boolean isPresent() {
        // Compares by reference, so a separately built CorrelationId("no_correlation_id") equals
        // the sentinel yet counts as present.
        return this != UNSET_CORRELATION_ID;
    }
}
