/*
 * Turns an Airlock 2FA factor into the matching authentication factor detail and wraps it as
 * successful or failed factor info. When no factor is known, both wrappers report the
 * pre-authentication detail instead.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorDetail;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;

import java.util.Optional;

public final class Airlock2FAFactorInfoMapper {

    private Airlock2FAFactorInfoMapper() {
    }

    /**
     * An empty Optional means no specific factor was used, so the generic PREAUTH_AIRLOCK_2FA
     * detail is reported as successful.
     */
    public static AuthenticationFactorInfo successfulFactorInfoFromAirlock2FAFactor(Optional<Airlock2FAFactor> airlock2FAFactor) {
        if (airlock2FAFactor.isEmpty()) {
            return AuthenticationFactorInfo.successfulFactorInfoFromDetail(KnownAuthenticationFactorDetail.PREAUTH_AIRLOCK_2FA);
        }

        return AuthenticationFactorInfo.successfulFactorInfoFromDetail(authenticationFactorDetailForAirlock2FAFactor(airlock2FAFactor.get()));
    }

    /**
     * Mirrors the success path, but builds failed factor info, again falling back to
     * PREAUTH_AIRLOCK_2FA.
     */
    public static AuthenticationFactorInfo failedFactorInfoFromAirlock2FAFactor(Optional<Airlock2FAFactor> airlock2FAFactor) {
        if (airlock2FAFactor.isEmpty()) {
            return AuthenticationFactorInfo.failedFactorInfoFromDetail(KnownAuthenticationFactorDetail.PREAUTH_AIRLOCK_2FA);
        }

        return AuthenticationFactorInfo.failedFactorInfoFromDetail(authenticationFactorDetailForAirlock2FAFactor(airlock2FAFactor.get()));
    }

    public static AuthenticationFactorDetail authenticationFactorDetailForAirlock2FAFactor(Airlock2FAFactor airlock2FAFactor) {
        // The switch expression has no default, so it must cover every constant of the enum; a new
        // Airlock2FAFactor constant stops compilation until it is mapped, and a null argument
        // throws NullPointerException. PASSCODE is the only factor mapped to an OTP detail; every
        // other factor maps to a CRAM detail.
        return switch (airlock2FAFactor) {
            case Airlock2FAFactor.PASSCODE -> KnownAuthenticationFactorDetail.OTP_AIRLOCK_2FA_PASSCODE;
            case Airlock2FAFactor.ONE_TOUCH -> KnownAuthenticationFactorDetail.CRAM_AIRLOCK_2FA_ONE_TOUCH;
            case Airlock2FAFactor.ONLINE_QR_CODE -> KnownAuthenticationFactorDetail.CRAM_AIRLOCK_2FA_ONLINE_QR_CODE;
            case Airlock2FAFactor.MOBILE_ONLY -> KnownAuthenticationFactorDetail.CRAM_AIRLOCK_2FA_MOBILE_ONLY;
            case Airlock2FAFactor.OFFLINE_QR_CODE -> KnownAuthenticationFactorDetail.CRAM_AIRLOCK_2FA_QR_CODE;
            case Airlock2FAFactor.USERNAMELESS_QR_CODE -> KnownAuthenticationFactorDetail.CRAM_AIRLOCK_2FA_USERNAMELESS_QR_CODE;
        };
    }

}
