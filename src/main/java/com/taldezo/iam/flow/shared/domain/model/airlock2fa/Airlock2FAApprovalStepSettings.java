/*
 * Holds, as one immutable record, the configuration the 2FA approval step reads: device settings,
 * an optional mobile-only redirect URI and scheme override, bypass and push-to-all flags, and
 * optional short-lived online QR code settings.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileOnlyRedirectUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;

import java.util.Optional;

public record Airlock2FAApprovalStepSettings(Airlock2FADeviceSettings deviceSettings,
        Optional<Airlock2FAMobileOnlyRedirectUri> mobileOnlyRedirectUri,
        Optional<String> mobileOnlySchemeOverride,
        boolean bypassModeEnabled,
        boolean pushToAllEnabled,
        Optional<Airlock2FAShortLivedOnlineQrCodeSettings> shortLivedOnlineQrCodeSettings) {
}
