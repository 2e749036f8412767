/*
 * Translates Futurae REST response objects into the domain's authentication answers. Each public
 * method takes one response type and builds one answer type. String codes in the response are
 * matched against enum constants by their getValue(), and nullable fields such as device id,
 * account id, user presence verification and multi-numbered challenge become Optionals. A result
 * code that matches no constant raises Airlock2FAAuthenticationException, while a status that
 * matches none simply becomes an empty Optional. The class holds no state, so its methods can be
 * called in any order and the injected instance can be shared.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileAuthUniversalLink;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileAuthUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMultiNumberedChallenge;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserPresenceVerification;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.DeferredAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthenticationPasscodeResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeImmediateAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeImmediateResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeMobileAuthAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOfflineQrCodeAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOneTouchAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeOnlineQrCodeAuthenticationResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeUsernamelessQrCodeAuthenticationResponse;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.Strings;

import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId.airlock2FASessionId;
import static com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer.ImmediateAuthenticationAnswerImpl.immediateAuthenticationAnswer;
import static java.util.stream.Stream.of;

public final class FuturaeAuthenticationResponseMapper {

    @Inject
    public FuturaeAuthenticationResponseMapper() {
    }

    /**
     * Maps a status poll response into an AuthenticationStatusAnswer. Only the result code is
     * mandatory: status, device id, user presence verification and user id are each attached as an
     * Optional, empty when the response field is null or, for status, unrecognised.
     */
    public Airlock2FAAuthenticationService.AuthenticationStatusAnswer mapFrom(final FuturaeImmediateAuthenticationResponse futuraeResponse)
            throws Airlock2FAAuthenticationException {
        // The first AuthenticationStatusResult whose getValue() equals the response's result wins.
        // A code the enum does not know fails the whole mapping with the message "Unsupported
        // authentication status result 'x'", rather than yielding a partial answer.
        final var authStatusResult = of(Airlock2FAAuthenticationService.AuthenticationStatusResult.values())
                .filter(result -> result.getValue().equals(futuraeResponse.getResult()))
                .findFirst()
                .orElseThrow(() -> Airlock2FAAuthenticationException.airlock2FAAuthenticationException(String.format("Unsupported authentication status result '%s'",
                        futuraeResponse.getResult())));

        final var deviceId = Optional.ofNullable(futuraeResponse.getDeviceId())
                .map(Airlock2FADeviceId::airlock2FADeviceId);
        // Unlike the result, an unknown status is not an error; it only leaves the answer without
        // a status.
        final var status = authenticationStatus(futuraeResponse.getStatus());
        final var userPresenceVerification = Optional.ofNullable(futuraeResponse.getUserPresenceVerification())
                .map(Airlock2FAUserPresenceVerification::new);
        final var accountId = Optional.ofNullable(futuraeResponse.getUserId())
                .map(Airlock2FAAccountId::airlock2FAAccountId);

        // Every optional part is passed through the with-methods even when empty, so an absent
        // value is passed on as an empty Optional.
        return new Airlock2FAAuthenticationService.AuthenticationStatusAnswer(authStatusResult)
                .withStatus(status)
                .withDeviceId(deviceId)
                .withUserPresenceVerification(userPresenceVerification)
                .withAccountId(accountId);
    }

    /**
     * Passcode responses map to an ImmediateAuthenticationAnswer. The result code is required and
     * throws if unknown, while status and device id are optional.
     */
    public ImmediateAuthenticationAnswer mapFrom(final FuturaeAuthenticationPasscodeResponse futuraeResponse)
            throws Airlock2FAAuthenticationException {
        final var status = authenticationStatus(futuraeResponse.getStatus());
        final var deviceId = Optional.ofNullable(futuraeResponse.getDeviceId())
                .map(Airlock2FADeviceId::airlock2FADeviceId);
        final var result = immediateAuthenticationResult(futuraeResponse.getResult());

        // The factory has separate overloads for each combination, so the four branches pick the
        // one matching which Optionals are present. For example, a known status with a null device
        // id goes to the (result, status) overload.
        if (status.isPresent() && deviceId.isPresent()) {
            return immediateAuthenticationAnswer(result, status.get(), deviceId.get());
        }
        if (status.isPresent()) {
            return immediateAuthenticationAnswer(result, status.get());
        }
        if (deviceId.isPresent()) {
            return immediateAuthenticationAnswer(result, deviceId.get());
        }
        return immediateAuthenticationAnswer(result);
    }

    /**
     * Shared lookup for immediate result codes, used by the passcode mapping and both
     * toImmediateAnswer overloads. It compares with getValue().equals, so matching is
     * case-sensitive, and an unmatched code throws Airlock2FAAuthenticationException.
     */
    private ImmediateAuthenticationAnswer.ImmediateAuthenticationResult immediateAuthenticationResult(final String resultFromResponse) {
        return of(ImmediateAuthenticationAnswer.ImmediateAuthenticationResult.values())
                .filter(result -> result.getValue().equals(resultFromResponse))
                .findFirst()
                .orElseThrow(() -> Airlock2FAAuthenticationException.airlock2FAAuthenticationException(String.format("Unsupported authentication status result '%s'", resultFromResponse)));
    }

    /**
     * Strings.CS.equals is a null-safe, case-sensitive comparison, so a null status from the
     * response does not throw here. It only matches a constant whose own value is null, and
     * otherwise gives an empty Optional.
     */
    private Optional<AuthenticationStatus> authenticationStatus(final String statusFromResponse) {
        return Stream.of(AuthenticationStatus.values())
                .filter(status -> Strings.CS.equals(status.getValue(), statusFromResponse))
                .findFirst();
    }

    /**
     * Only the result code is read from the response. Any status or device id it carries is
     * ignored, unlike in the mapFrom overload for the same type.
     */
    public ImmediateAuthenticationAnswer toImmediateAnswer(final FuturaeImmediateAuthenticationResponse response) {
        return immediateAuthenticationAnswer(immediateAuthenticationResult(response.getResult()));
    }

    /**
     * Same reduction as the overload above, for the plain immediate response type.
     */
    public ImmediateAuthenticationAnswer toImmediateAnswer(final FuturaeImmediateResponse response) {
        return immediateAuthenticationAnswer(immediateAuthenticationResult(response.getResult()));
    }

    /**
     * One-touch answers carry the session id and, when the response has one, the multi-numbered
     * challenge. A null challenge becomes an empty Optional instead of an object wrapping null.
     */
    public DeferredAuthenticationAnswer.OneTouchDeferredAuthenticationAnswer toOneTouchAnswer(final FuturaeOneTouchAuthenticationResponse response) {
        return new DeferredAuthenticationAnswer.OneTouchDeferredAuthenticationAnswer(airlock2FASessionId(response.getSessionId()),
                Optional.ofNullable(response.getMultiNumberedChallenge())
                        .map(Airlock2FAMultiNumberedChallenge::new));
    }

    /**
     * Online QR code answers bundle four parts: the session id, the mobile auth URI, the universal
     * link and a QR image built from the response's data URI. None of them is checked for null
     * here.
     */
    public DeferredAuthenticationAnswer.OnlineQrCodeDeferredAuthenticationAnswer toOnlineQrCodeAnswer(final FuturaeOnlineQrCodeAuthenticationResponse response) {
        return new DeferredAuthenticationAnswer.OnlineQrCodeDeferredAuthenticationAnswer(airlock2FASessionId(response.getSessionId()),
                new Airlock2FAMobileAuthUri(response.getMobileAuthUri()),
                new Airlock2FAMobileAuthUniversalLink(response.getMobileAuthUniveralLink()),
                Airlock2FAQrCodeImage.ofDataUri(response.getQrCodeDataUri()));
    }

    public DeferredAuthenticationAnswer.MobileOnlyDeferredAuthenticationAnswer toMobileOnlyAnswer(final FuturaeMobileAuthAuthenticationResponse response) {
        return new DeferredAuthenticationAnswer.MobileOnlyDeferredAuthenticationAnswer(airlock2FASessionId(response.getSessionId()),
                new Airlock2FAMobileAuthUri(response.getMobileAuthUri()));
    }

    public DeferredAuthenticationAnswer.OfflineQrCodeDeferredAuthenticationAnswer toQrCodeAnswer(final FuturaeOfflineQrCodeAuthenticationResponse response) {
        return new DeferredAuthenticationAnswer.OfflineQrCodeDeferredAuthenticationAnswer(airlock2FASessionId(response.getSessionId()),
                new Airlock2FAQrCodeUrl(response.getQrCodeUrl()));
    }

    /**
     * The validation result is required and throws if unknown, while the device id is optional and
     * becomes empty when the response has none.
     */
    public Airlock2FAAuthenticationService.ValidateOfflineQrCodeAnswer toValidateOfflineQrCodeAnswer(final FuturaeImmediateResponse response) {
        return new Airlock2FAAuthenticationService.ValidateOfflineQrCodeAnswer(offlineValidationResult(response),
                Optional.ofNullable(response.getDeviceId())
                        .map(Airlock2FADeviceId::airlock2FADeviceId));
    }

    /**
     * Matches case-sensitively and null-safely through Strings.CS.equals, so a null result matches
     * only a constant with a null value. Any code without a matching constant throws
     * Airlock2FAAuthenticationException.
     */
    private Airlock2FAAuthenticationService.OfflineValidationResult offlineValidationResult(final FuturaeImmediateResponse response) {
        return of(Airlock2FAAuthenticationService.OfflineValidationResult.values())
                .filter(result -> Strings.CS.equals(result.getValue(), response.getResult()))
                .findFirst()
                .orElseThrow(() -> Airlock2FAAuthenticationException.airlock2FAAuthenticationException(String.format("Unsupported authentication status result '%s'", response.getResult())));
    }

    /**
     * Usernameless QR code answers need only the session id and a QR image decoded through
     * Airlock2FAQrCodeImage.ofDataUri.
     */
    public DeferredAuthenticationAnswer.UsernamelessQrCodeDeferredAuthenticationAnswer mapFrom(final FuturaeUsernamelessQrCodeAuthenticationResponse response) {
        return new DeferredAuthenticationAnswer.UsernamelessQrCodeDeferredAuthenticationAnswer(airlock2FASessionId(response.getSessionId()),
                Airlock2FAQrCodeImage.ofDataUri(response.getQrCodeDataUri()));
    }
}
