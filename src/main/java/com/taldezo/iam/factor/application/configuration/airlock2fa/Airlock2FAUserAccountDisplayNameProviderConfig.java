/*
 * Configuration type that provides the display name provider, through logic(), for Airlock 2FA
 * user accounts.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider;

/**
 * Configuration for the {@link com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider}.
 */
public interface Airlock2FAUserAccountDisplayNameProviderConfig {
    Airlock2FAAccountDisplayNameProvider logic();
}
