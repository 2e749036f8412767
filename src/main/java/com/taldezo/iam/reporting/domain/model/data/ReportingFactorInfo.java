/*
 * Pairs an authentication factor with an optional detail. The detail factory takes the factor from
 * the detail itself, so both parts always agree; the bare-factor factory leaves the detail null.
 */
package com.taldezo.iam.reporting.domain.model.data;

import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactor;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactorDetail;

/**
 * The factor of a factor use, with its detail when known ({@code null} otherwise).
 */
public record ReportingFactorInfo(AuthnFactor factor, AuthnFactorDetail factorDetail) {

    public static ReportingFactorInfo reportingFactorInfo(AuthnFactor factor) {
        return new ReportingFactorInfo(factor, null);
    }

    /**
     * The detail must not be null, because its getFactor supplies the factor component.
     */
    public static ReportingFactorInfo reportingFactorInfo(AuthnFactorDetail factorDetail) {
        return new ReportingFactorInfo(factorDetail.getFactor(), factorDetail);
    }
}
