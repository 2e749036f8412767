package com.taldezo.iam.core.domain.model.authentication.factor;

import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The identifier is the lowercase token used in usage strings. For example, OTP combined with the
 * detail "email" renders as "otp/email". Each detail refers back to one of these constants.
 */
@Getter
@AllArgsConstructor
public enum KnownAuthenticationFactor implements AuthenticationFactor {

    /**
     * Factor representing pre-established username which is not verified but used by primary {@link AuthenticationFactor}s such as
     * certificate or kerberos. For example, by observing the cert-challenge the system knows which user uses which certificate to
     * log in  but the username is not verified until authentication is complete.
     */
    USERNAME("username"),

    /**
     * Classic Username / Password combination.
     */
    PASSWORD("password"),

    /**
     * A one-time secret of any kind.
     */
    OTP("otp"),

    /**
     * Challenge-response authentication.
     */
    CRAM("cram"),

    /**
     * A certificate that can be used to authenticate a user.
     */
    CERTIFICATE("certificate"),

    /**
     * Self-Sovereign Identity factor.
     */
    SSI("ssi"),

    /**
     * A SAML assertion, OAuth2 token or IAK token.
     */
    TOKEN("token"),

    /**
     * A factor that is used and consumed by another appliance to establish an authentication.
     */
    PREAUTH("preauth"),

    /**
     * Denying factor that denies authentication.
     */
    DENYING("denying"),

    /**
     * Identity Propagation or STATIC(initial authentication from trusted partner) pseudo factor.
     */
    STATIC("static");

    /**
     * Exposed via the Lombok getter as getIdentifier().
     */
    private final String identifier;

}
