/*
 * Holds the settings of a mobile-only Airlock 2FA authentication step as an immutable record: an
 * optional redirect URI, an optional scheme override, a bypass flag and device settings.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileOnlyRedirectUri;

import java.util.Optional;

import lombok.Builder;

/**
 * Components left unset on the builder stay null, the Optional ones included, and enableBypassMode
 * defaults to false.
 */
@Builder
public record Airlock2FAMobileOnlyAuthenticationStepSettings(
		Optional<Airlock2FAMobileOnlyRedirectUri> redirectUri,
		Optional<String> schemeOverride,
		boolean enableBypassMode,
		Airlock2FADeviceSettings deviceSettings) {
}
