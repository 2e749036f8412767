package com.taldezo.iam.factor.domain.model.airlock2fa;

import lombok.RequiredArgsConstructor;
import lombok.Value;

/**
 * Value Object class describing a redirect URI that could be used to transfer Airlock 2FA Mobile Authentication request parameters directly to the mobile application.
 * Based on this redirect URI any custom URI scheme could be used which the mobile application can register.
 */
@RequiredArgsConstructor
@Value
public class Airlock2FAMobileOnlyRedirectUri {

    /**
     * Not checked for syntax here; equality and hashing compare this exact string.
     */
    String uri;

}
