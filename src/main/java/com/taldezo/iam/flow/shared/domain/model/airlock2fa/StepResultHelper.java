/*
 * Static helpers that Airlock 2FA steps use to check session timeouts and to put challenge data
 * into an authentication step result builder. Each add method writes fixed attribute keys and
 * returns the builder for chaining. The short-lived path picks the exchange token to show at the
 * current time and renders its content as a PNG data URI. It fails with FailureException when the
 * list is empty or no token is still valid.
 */
package com.taldezo.iam.flow.shared.domain.model.airlock2fa;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.util.qrcode.QrCodeUtilities;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADevices;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMultiNumberedChallenge;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokenData;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class StepResultHelper {
    /**
     * The challenge image goes under this key for offline, online, enrollment and short-lived
     * challenges alike. Only the URL key differs between flows.
     */
    private static final String CHALLENGE_IMAGE_KEY = "challengeImage";
    private static final String APP_APPROVAL_URL_KEY = "appApprovalUrl";
    private static final String APP_ACTIVATION_URL_KEY = "appActivationUrl";
    private static final String MULTI_NUMBERED_CHALLENGE_KEY = "multiNumberedChallenge";
    private static final String CHOICE_ID_KEY = "id";
    private static final String CHOICE_NAME_KEY = "displayName";
    private static final String CHOICE_TYPE_KEY = "deviceType";

    /**
     * Throws FailureException when the session has no start time. The timeout counts only once the
     * current time is strictly after start plus duration. With a start of 10:00 and a 5-minute
     * timeout, 10:05 gives false and 10:05:01 gives true.
     */
    public static boolean hasSessionTimeout(Optional<Instant> startTime, Instant currentTime, Duration timeoutDuration) {
        if (startTime.isEmpty()) {
            throw new FailureException("No session start time found in step session.");
        }

        return currentTime.isAfter(startTime.get().plus(timeoutDuration));
    }

    /**
     * Builds one map per device, in stream order, holding the device id, the display name and the
     * name of the device type enum. Map.of throws NullPointerException if any of these values is
     * null.
     */
    public static List<Map<String, String>> createAdditionalAttribute(Airlock2FADevices devices) {
        return devices.stream().map(StepResultHelper::toDeviceChoiceMap).toList();
    }

    public static AuthenticationStepResultBuilder addOfflineQrCodeChallenge(AuthenticationStepResultBuilder builder,
                                                                            Airlock2FAOfflineQrCodeChallenge challenge) {
        return builder.addAdditionalAttribute(CHALLENGE_IMAGE_KEY, challenge.getChallengeImage().getEncodedImage());
    }

    public static AuthenticationStepResultBuilder addMultiNumberedChallenge(AuthenticationStepResultBuilder builder,
                                                                            Airlock2FAMultiNumberedChallenge challenge) {
        return builder.addAdditionalAttribute(MULTI_NUMBERED_CHALLENGE_KEY, challenge.value());
    }

    public static AuthenticationStepResultBuilder addOnlineQrCodeChallenge(AuthenticationStepResultBuilder builder,
                                                                           Airlock2FAOnlineQrCodeChallenge challenge) {
        return builder.addAdditionalAttribute(CHALLENGE_IMAGE_KEY, challenge.getChallengeImage().getEncodedImage())
                      .addAdditionalAttribute(APP_APPROVAL_URL_KEY, challenge.getMobileAuthUri().uri());
    }

    public static AuthenticationStepResultBuilder addAuthenticationShortLivedQrCodeChallenge(AuthenticationStepResultBuilder builder,
                                                                                             List<Airlock2FAExchangeTokenData> sessionExchangeTokens,
                                                                                             Instant currentTime, Duration overlap) {
        return addShortLivedQrCodeChallengeAttributes(builder, sessionExchangeTokens, currentTime, overlap, APP_APPROVAL_URL_KEY);
    }

    public static AuthenticationStepResultBuilder addEnrollmentQrCodeChallenge(AuthenticationStepResultBuilder builder,
                                                                               Airlock2FAActivationSession activationSession) {
        return builder.addAdditionalAttribute(CHALLENGE_IMAGE_KEY, activationSession.getQrCode().getEncodedImage())
                      .addAdditionalAttribute(APP_ACTIVATION_URL_KEY, activationSession.getAppDeviceActivationUrl().getUri());
    }

    public static AuthenticationStepResultBuilder addEnrollmentShortLivedQrCodeChallenge(AuthenticationStepResultBuilder builder,
                                                                                         List<Airlock2FAExchangeTokenData> enrollmentExchangeTokens,
                                                                                         Instant currentTime, Duration overlap) {
        return addShortLivedQrCodeChallengeAttributes(builder, enrollmentExchangeTokens, currentTime, overlap, APP_ACTIVATION_URL_KEY);
    }

    private static AuthenticationStepResultBuilder addShortLivedQrCodeChallengeAttributes(AuthenticationStepResultBuilder builder,
                                                                                          List<Airlock2FAExchangeTokenData> shortLivedQrCodes,
                                                                                          Instant currentTime, Duration overlap, String urlKey) {
        // Selection throws FailureException itself for an empty list. An empty result here
        // therefore means every token has already expired.
        var currentExchangeToken = determineActiveQrCode(shortLivedQrCodes, currentTime, overlap);

        if (currentExchangeToken.isPresent()) {
            // The token's QR content is rendered at 256 by 256 pixels and encoded as a PNG data
            // URI, so it fills the same image attribute as the other challenges.
            var generatedImage = QrCodeUtilities.createQrCodeImage(currentExchangeToken.get().getQrCodeContent(), 256, 256);
            var airlock2FAQrCodeImage = Airlock2FAQrCodeImage.ofDataUri(QrCodeUtilities.createPngDataUriFromImage(generatedImage));

            return builder.addAdditionalAttribute(CHALLENGE_IMAGE_KEY, airlock2FAQrCodeImage.getEncodedImage())
                    .addAdditionalAttribute(urlKey, currentExchangeToken.get().getTokenUri());
        } else {
            throw new FailureException("No valid short-lived Online QR Code found for the current time.");
        }
    }

    /**
     * Take tokens expiring at 10:00:30 and 10:01:00 with a 10-second overlap. At 10:00:15 the
     * first is shown. At 10:00:25 the second is shown, because the first is inside its overlap. At
     * 10:00:55 the fallback still shows the second, since it has not expired. At 10:01:00 nothing
     * is shown.
     */
    @VisibleForTesting
    static Optional<Airlock2FAExchangeTokenData> determineActiveQrCode(List<Airlock2FAExchangeTokenData> qrCodes, Instant timeNow,
                                                                       Duration overlap) {
        // Rejecting an empty list here also guarantees that lastCodeIfNotExpired has a last
        // element to read.
        if (qrCodes.isEmpty()) {
            throw new FailureException("No short-lived Online QR Codes provided.");
        }

        // Sorting ascending by expiry makes the filter pick the earliest-expiring token that still
        // has more than the overlap left.
        List<Airlock2FAExchangeTokenData> sortedQrCodes = sortQrCodesByExpiryTime(qrCodes);
        // Find the first element which expires after now + some additional buffer -> show this QR Code
        return sortedQrCodes.stream()
                .filter(qrCode -> isValidToDisplay(qrCode, timeNow, overlap))
                .findFirst()
                // If we did not find one which is still after now + buffer -> check if last is not expired yet -> show this
                .or(() -> lastCodeIfNotExpired(sortedQrCodes, timeNow));
    }

    private static List<Airlock2FAExchangeTokenData> sortQrCodesByExpiryTime(List<Airlock2FAExchangeTokenData> qrCodes) {
        // Returns a new unmodifiable list and leaves the input untouched. The sort is stable, so
        // tokens with equal expiry keep their input order.
        return qrCodes.stream().sorted(Comparator.comparing(Airlock2FAExchangeTokenData::getExpiryTime)).toList();
    }

    private static boolean isValidToDisplay(Airlock2FAExchangeTokenData qrCode, Instant timeNow, Duration overlap) {
        return timeNow.isBefore(qrCode.getExpiryTime().minus(overlap));
    }

    private static Optional<Airlock2FAExchangeTokenData> lastCodeIfNotExpired(List<Airlock2FAExchangeTokenData> sortedQrCodes,
                                                                              Instant timeNow) {
        // Only the latest-expiring token serves as a fallback. It is shown during its final
        // overlap window, up to the instant it expires.
        if (timeNow.isBefore(sortedQrCodes.getLast().getExpiryTime())) {
            return Optional.of(sortedQrCodes.getLast());
        }

        return Optional.empty();
    }

    private static Map<String, String> toDeviceChoiceMap(Airlock2FAAuthDevice device) {
        return Map.of(CHOICE_ID_KEY, device.getId().id(), CHOICE_NAME_KEY, device.getDisplayName().getValue(), CHOICE_TYPE_KEY,
                      device.getDeviceType().name());
    }

    /**
     * Throws so that the class cannot be instantiated, even through reflection.
     */
    private StepResultHelper() {
        throw new IllegalStateException();
    }
}
