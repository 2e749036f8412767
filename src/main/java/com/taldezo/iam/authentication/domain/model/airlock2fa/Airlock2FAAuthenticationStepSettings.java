/*
 * Holds the immutable settings for an Airlock 2FA authentication step, built through the Lombok
 * builder on its constructor. The constructor gathers four separate per-factor success tag sets
 * into one map keyed by factor, and turns a missing tag set into an empty one, so readers of
 * tagsOnSuccess and tagsOnBypass get no null sets.
 */
package com.taldezo.iam.authentication.domain.model.airlock2fa;

import static java.util.Map.entry;

import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAShortLivedOnlineQrCodeSettings;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageProvider;

import lombok.Builder;
import lombok.Value;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

@Value
public class Airlock2FAAuthenticationStepSettings {

    Airlock2FADeviceSettings deviceSettings;
    boolean enforceDeviceSelection;
    boolean pushToAllEnabled;
    String frontEndBaseUrl;
    /**
     * Always has exactly four keys, ONE_TOUCH, ONLINE_QR_CODE, PASSCODE and OFFLINE_QR_CODE, each
     * mapped to a non-null, unmodifiable set.
     */
    Map<Airlock2FAFactor, Set<Tag>> tagsOnSuccess;
    /**
     * Filled from the tagsOnSuccessfulBypass constructor parameter.
     */
    Set<Tag> tagsOnBypass;
    int maxFailedPasscodeCheckAttempts;
    boolean enableBypassMode;
    Optional<ValueProvider<String>> loginIdProvider;

    Optional<Airlock2FAMessageProvider> oneTouchMessageProvider;
    Optional<Airlock2FAMessageProvider> qrCodeMessageProvider;

    Optional<Airlock2FAShortLivedOnlineQrCodeSettings> shortLivedOnlineQrCodeSettings;

    /**
     * The builder takes the constructor's parameter names, so callers set tagsOnSuccessfulOneTouch
     * and the other per-factor sets, not tagsOnSuccess; the Optional parameters are stored as
     * given, so one left unset on the builder ends up null rather than Optional.empty().
     */
    @Builder
    public Airlock2FAAuthenticationStepSettings(final Airlock2FADeviceSettings deviceSettings, final boolean enforceDeviceSelection, final boolean pushToAllEnabled,
            final String frontEndBaseUrl, final Set<Tag> tagsOnSuccessfulOneTouch, final Set<Tag> tagsOnSuccessfulOnlineQrCode, final Set<Tag> tagsOnSuccessfulPasscodeCheck,
            final Set<Tag> tagsOnSuccessfulOfflineQrCode, final Set<Tag> tagsOnSuccessfulBypass, final int maxFailedPasscodeCheckAttempts, final boolean enableBypassMode,
            final Optional<ValueProvider<String>> loginIdProvider, final Optional<Airlock2FAMessageProvider> oneTouchMessageProvider,
            final Optional<Airlock2FAMessageProvider> qrCodeMessageProvider, final Optional<Airlock2FAShortLivedOnlineQrCodeSettings> shortLivedOnlineQrCodeSettings) {
        this.deviceSettings = deviceSettings;
        this.enforceDeviceSelection = enforceDeviceSelection;
        this.pushToAllEnabled = pushToAllEnabled;
        this.frontEndBaseUrl = frontEndBaseUrl;
        this.enableBypassMode = enableBypassMode;
        this.loginIdProvider = loginIdProvider;
        // Map.ofEntries rejects null values, so each set passes through nullToEmptySet first; for
        // example, if only tagsOnSuccessfulPasscodeCheck is set, PASSCODE maps to a copy of it and
        // the other three factors map to empty sets.
        this.tagsOnSuccess = Map.ofEntries(entry(Airlock2FAFactor.ONE_TOUCH, nullToEmptySet(tagsOnSuccessfulOneTouch)),
                entry(Airlock2FAFactor.ONLINE_QR_CODE, nullToEmptySet(tagsOnSuccessfulOnlineQrCode)),
                entry(Airlock2FAFactor.PASSCODE, nullToEmptySet(tagsOnSuccessfulPasscodeCheck)),
                entry(Airlock2FAFactor.OFFLINE_QR_CODE, nullToEmptySet(tagsOnSuccessfulOfflineQrCode)));
        this.tagsOnBypass = nullToEmptySet(tagsOnSuccessfulBypass);
        this.maxFailedPasscodeCheckAttempts = maxFailedPasscodeCheckAttempts;
        this.oneTouchMessageProvider = oneTouchMessageProvider;
        this.qrCodeMessageProvider = qrCodeMessageProvider;
        this.shortLivedOnlineQrCodeSettings = shortLivedOnlineQrCodeSettings;
    }

    /**
     * Set.copyOf returns an unmodifiable copy, so later changes to the caller's set do not show
     * here; it throws NullPointerException if the set holds a null element.
     */
    private static Set<Tag> nullToEmptySet(final Set<Tag> set) {
        return set == null ? Set.of() : Set.copyOf(set);
    }

}
