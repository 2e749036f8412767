/*
 * Records one use of an authentication factor, an optional detail of that factor and whether the
 * use succeeded, as an immutable value with Lombok-generated fluent accessors and equality.
 * Instances come only from the four static factories, which pick success or failure and either
 * take the factor from a detail or leave the detail empty.
 */
package com.taldezo.iam.core.domain.model.authentication.factor;

import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorUsage;

import jakarta.annotation.Nullable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.experimental.Accessors;

import java.util.Optional;

/**
 * Value object to keep track of the details of an {@link AuthenticationFactor} that was used by the user in the current flow and if the
 * usage of the factor was successful.
 */
@EqualsAndHashCode
@Getter
@Accessors(fluent = true)
public final class AuthenticationFactorUsageImpl implements AuthenticationFactorUsage {

    private final AuthenticationFactor factor;

    /**
     * Empty when the usage was built from a bare factor, because the private constructor wraps a
     * null detail.
     */
    private final Optional<AuthenticationFactorDetail> factorDetail;

    private final boolean success;


    private AuthenticationFactorUsageImpl(AuthenticationFactor pFactor,
                                          @Nullable AuthenticationFactorDetail pFactorDetail,
                                          boolean pSuccess) {
        factor = pFactor;
        factorDetail = Optional.ofNullable(pFactorDetail);
        success = pSuccess;
    }


    /**
     * Takes the factor from the detail itself, so the two fields cannot disagree.
     */
    public static AuthenticationFactorUsage succeededFactorUsage(AuthenticationFactorDetail pDetail) {
        return new AuthenticationFactorUsageImpl(pDetail.getFactor(), pDetail, true);
    }


    public static AuthenticationFactorUsage succeededFactorUsage(AuthenticationFactor pFactor) {
        return new AuthenticationFactorUsageImpl(pFactor, null, true);
    }


    public static AuthenticationFactorUsage failedFactorUsage(AuthenticationFactorDetail pDetail) {
        return new AuthenticationFactorUsageImpl(pDetail.getFactor(), pDetail, false);
    }


    public static AuthenticationFactorUsage failedFactorUsage(AuthenticationFactor pFactor) {
        return new AuthenticationFactorUsageImpl(pFactor, null, false);
    }


    @Override
    public String toString() {
        // Prints the factor identifier, then a slash and the detail identifier if present, e.g.
        // password/ldap, or just password.
        return factor.getIdentifier() + factorDetail.map(d -> "/" + d.getIdentifier()).orElse("");
    }

}
