/*
 * Static helpers that map authentication factor usages to the reporting module's factor types. A
 * usage that has a detail is reported through that detail, which also carries its factor's
 * identifier. Without a detail, only the bare factor identifier is reported.
 */
package com.taldezo.iam.common.domain.model.authentication.factor;

import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorUsage;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactor;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactorDetail;
import com.taldezo.iam.reporting.domain.model.data.ReportingFactorInfo;

/**
 * Convenience class for converting {@link AuthenticationFactorUsage} to the format
 * required in data for reporting.
 */
public final class AuthenticationFactorConverter {

    /**
     * A present detail is turned into an AuthnFactorDetail and wrapped in ReportingFactorInfo;
     * only when the detail is empty does orElseGet build the info from usage.factor().
     */
    public static ReportingFactorInfo convertFactorUsage(AuthenticationFactorUsage usage) {
        return usage.factorDetail()
                .map(AuthenticationFactorConverter::convertFactorDetail)
                .map(ReportingFactorInfo::reportingFactorInfo)
                .orElseGet(() -> ReportingFactorInfo.reportingFactorInfo(convertFactor(usage.factor())));
    }

    /**
     * Takes the factor from the detail itself, not from the usage, and pairs its identifier with
     * the detail's own identifier.
     */
    public static AuthnFactorDetail convertFactorDetail(AuthenticationFactorDetail factorDetail) {
        return AuthnFactorDetail.authnFactorDetail(
                factorDetail.getIdentifier(),
                AuthnFactor.authnFactor(factorDetail.getFactor().getIdentifier())
        );
    }

    public static AuthnFactor convertFactor(AuthenticationFactor factor) {
        return AuthnFactor.authnFactor(factor.getIdentifier());
    }

    /**
     * Throws on any instantiation, including through reflection, so the class serves only as a
     * holder for static methods.
     */
    private AuthenticationFactorConverter() {
        throw new AssertionError();
    }
}
