/*
 * A restriction may yield a violation, which pairs a code with a flag that says whether to report
 * it.
 */
package com.taldezo.iam.publicselfservice.api.domain.model;

import java.util.Optional;

import lombok.NonNull;
import lombok.Value;

public interface PublicSelfServiceRestriction {

    Optional<RestrictionViolation> getViolation();

    interface ViolationCode {
        String name();
    }

    @Value
    class RestrictionViolation {
        @NonNull ViolationCode code;
        boolean reportViolation;
    }
}
