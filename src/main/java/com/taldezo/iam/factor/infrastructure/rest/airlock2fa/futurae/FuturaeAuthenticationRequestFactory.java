/*
 * Builds the RestRequest objects for the Futurae authentication start, status, abort,
 * unenrollment, offline QR validation and exchange-token calls. Each method fills a transfer
 * object from domain values and hands it, with a path from one of the FuturaeAuthApi path enums,
 * to the shared FuturaeRequestFactory.createPostRequest, so every request built here is a POST.
 * Optional inputs are flattened before sending: an absent redirect URI, message type or timeout
 * becomes null, and an absent message becomes ExtraInfos.emptyExtraInfos(). Extra infos come from
 * an ExtraInfoProcessor obtained through its Provider at each use rather than held as a field
 * value.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileOnlyRedirectUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.ExtraInfoProcessor;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.AbortAuthenticationRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.AuthenticationRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.AuthenticationWithMobileAuthRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.AuthenticationWithOfflineQrCodeRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.AuthenticationWithOneTouchRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.AuthenticationWithOnlineQrCodeRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.AuthenticationWithPasscodeRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.AuthenticationWithUsernamelessQrCodeRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.CheckAuthenticationStatusRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.ExtraInfos;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeUserDeviceUnenrollRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.OfflineQrCodeValidationRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeSessionExchangeTokensRequest;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Optional;

public final class FuturaeAuthenticationRequestFactory {

  /**
   * Sent in place of a device id when the push request or the mobile-only request should go to
   * every device of the account.
   */
  public static final String ALL_DEVICES_ID = "all";

  private final FuturaeRequestFactory futuraeRequestFactory;
  /**
   * This is resolved with get() inside each method, and inside Optional.map only when a message is
   * present, so requests without a message never obtain a processor.
   */
  private final Provider<ExtraInfoProcessor> extraInfoProcessor;

  @Inject
  public FuturaeAuthenticationRequestFactory(FuturaeRequestFactory futuraeRequestFactory,
      Provider<ExtraInfoProcessor> extraInfoProcessor) {
    this.futuraeRequestFactory = futuraeRequestFactory;
    this.extraInfoProcessor = extraInfoProcessor;
  }

  /**
   * Request to FIDA: Send one-touch authentication request to one of the user's devices. Handle the response with
   * FuturaeResponseReader.
   */
  public RestRequest authenticateWithOneTouchRequestFor(Airlock2FAAccountId accountId, Airlock2FAAuthDevice device,
      Airlock2FAMessage message) throws JsonProcessingException {

    // This is a device-bound push: the extra infos are built with the device, and the message type
    // is sent as the request type.
    return futuraeRequestFactory.createPostRequest(FuturaeAuthApiAuthenticationPath.AUTH.path(),
        new AuthenticationWithOneTouchRequest(
            accountId.getId(), device.getId().getId(), message.getType(),
            extraInfoProcessor.get().toExtraInfosWithDevice(device, message))
    );
  }

  /**
   * Request to FIDA: Send one-touch authentication request to all the user's devices. Handle the response with
   * FuturaeResponseReader.
   */
  public RestRequest authenticateWithPushToAllRequestFor(Airlock2FAAccountId accountId, Airlock2FAMessage message) throws JsonProcessingException {
    // Uses the same body class as the single-device one-touch request but with ALL_DEVICES_ID.
    // Because no single device is known, the extra infos are built without one.
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiAuthenticationPath.AUTH.path(),
        new AuthenticationWithOneTouchRequest(
            accountId.getId(), ALL_DEVICES_ID, message.getType(), extraInfoProcessor.get().toExtraInfosForUnknownDevice(message)
        ));
  }

  /**
   * Request to FIDA: Create a sessionId for online QR authentication request. Returns the QR code to be displayed. Handle the response with
   * FuturaeResponseReader.
   */
  public RestRequest authenticateWithOnlineQrCodeRequestFor(Airlock2FAAccountId accountId, Optional<Airlock2FAMobileOnlyRedirectUri> mobileAuthRedirectUri, Optional<Airlock2FAMessage> message, Optional<Duration> sessionTimeout) throws JsonProcessingException {
    // An absent redirect URI is sent as a null field, not as an empty string.
    String mobileAuthRedirectUriString = mobileAuthRedirectUri.map(Airlock2FAMobileOnlyRedirectUri::getUri).orElse(null);
    // Duration.toSeconds drops the fractional part, so PT90.7S becomes 90; an absent timeout
    // yields null.
    Integer sessionTimeoutSeconds = sessionTimeout.map(Duration::toSeconds).map(Long::intValue).orElse(null);
    String type = message.map(Airlock2FAMessage::getType).orElse(null);
    // The processor is fetched only when a message is present. Otherwise empty extra infos are
    // sent, paired with the null type from the line above.
    ExtraInfos extraInfos = message
        .map(m -> extraInfoProcessor.get().toExtraInfosForUnknownDevice(m))
        .orElse(ExtraInfos.emptyExtraInfos());
    AuthenticationRequest request = new AuthenticationWithOnlineQrCodeRequest(accountId.getId(), mobileAuthRedirectUriString, type, extraInfos, sessionTimeoutSeconds);
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiAuthenticationPath.AUTH.path(),
        request
    );
  }

  /**
   * Request to FIDA: Corresponds to 'Trigger a mobile-only QR Code Authentication Request' in the FIDA Auth API.
   */
  public RestRequest authenticateWithMobileAuthRequestFor(Airlock2FAAccountId accountId, Optional<Airlock2FAMobileOnlyRedirectUri> mobileAuthRedirectUri, Optional<Airlock2FAMessage> message) throws JsonProcessingException {
    String mobileAuthRedirectUriString = mobileAuthRedirectUri.map(Airlock2FAMobileOnlyRedirectUri::getUri).orElse(null);
    // Unlike the online QR request, this one names ALL_DEVICES_ID as the device and carries no
    // session timeout.
    AuthenticationRequest request = new AuthenticationWithMobileAuthRequest(
        accountId.getId(),
        ALL_DEVICES_ID,
        mobileAuthRedirectUriString,
        message.map(Airlock2FAMessage::getType).orElse(null),
        message
            .map(m -> extraInfoProcessor.get().toExtraInfosForUnknownDevice(m))
            .orElse(ExtraInfos.emptyExtraInfos())
        );

    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiAuthenticationPath.AUTH.path(),
        request
    );
  }

  /**
   * Request to FIDA: Check the authentication status of the given session.
   * This can only be used when the /auth call was done with an accountId.
   */
  public RestRequest checkAuthStatusRequestFor(Airlock2FAAccountId accountId, Airlock2FASessionId sessionId) throws JsonProcessingException {
    // This overload is for sessions started with an account id. Both overloads post to
    // CHECK_AUTH_STATUS and differ only in whether the account id is in the body.
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiAuthenticationPath.CHECK_AUTH_STATUS.path(),
        new CheckAuthenticationStatusRequest(accountId.getId(), sessionId.getSessionId())
    );
  }

  /**
   * Request to FIDA: Corresponds to 'Check Online QR Code Authentication Status'
   * This can only be used when the /auth call was made without an accountId.
   */
  public RestRequest checkAuthStatusRequestFor(Airlock2FASessionId sessionId) throws JsonProcessingException {
    // This overload is for sessions started without an account id, such as the one from
    // authenticateWithUsernamelessQrCode, which takes none.
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiAuthenticationPath.CHECK_AUTH_STATUS.path(),
        new CheckAuthenticationStatusRequest(sessionId.getSessionId())
    );
  }

  /**
   * Request to FIDA: Send a passcode authentication request. Handle the response with FuturaeResponseReader.
   */
  public RestRequest authenticateWithPasscodeRequestFor(Airlock2FAAccountId accountId, Airlock2FAPasscode passcode) throws JsonProcessingException {
    // The passcode goes as its raw value to the same AUTH path as the other start requests, with
    // no session id.
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiAuthenticationPath.AUTH.path(),
        new AuthenticationWithPasscodeRequest(accountId.getId(), passcode.value())
    );
  }

  /**
   * Request to FIDA: Send an offline QR code authentication request ("/auth" path, sessionId is null).
   *
   * Handle the response with FuturaeResponseReader.
   */
  public RestRequest authenticateWithOfflineQrCodeRequestFor(Airlock2FAAccountId accountId, Airlock2FAAuthDevice device, Optional<Airlock2FAMessage> message) throws JsonProcessingException {
    // The device id is always sent, but extra infos that include the device are built only when a
    // message is present.
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiAuthenticationPath.AUTH.path(),
        new AuthenticationWithOfflineQrCodeRequest(
            accountId.getId(),
            device.getId().getId(),
            message.map(m -> extraInfoProcessor.get().toExtraInfosWithDevice(device, m)).orElse(ExtraInfos.emptyExtraInfos())
        )
    );
  }

  /**
   * Request to FIDA: Send a request to abort the authentication given the accountId and sessionId.
   */
  public RestRequest abortAuthenticationRequestFor(Airlock2FAAccountId accountId, Airlock2FASessionId sessionId) throws JsonProcessingException {
    // Posts to the separate AUTH_ABORT path with the account id and session id; no message or
    // device is sent.
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiAuthenticationPath.AUTH_ABORT.path(),
        new AbortAuthenticationRequest(accountId.getId(), sessionId.getSessionId())
    );
  }

  /**
   * Request to FIDA: Send unenroll device request.
   */
  public RestRequest unenrollDevice(String airlock2FAAccountId, String airlock2FADeviceId) throws JsonProcessingException {
    // Takes plain strings instead of the domain id types, and uses the enrollment path enum rather
    // than the authentication one.
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiEnrollmentPath.UNENROLL_DEVICE.path(),
        new FuturaeUserDeviceUnenrollRequest(airlock2FAAccountId, airlock2FADeviceId)
    );
  }

  /**
   * Request to FIDA: Create a request sending offline QR code in order to validate the authentication.
   */
  public RestRequest validateOfflineQrCode(Airlock2FAAccountId accountId, Airlock2FASessionId sessionId, Airlock2FAOtp code) throws JsonProcessingException {
    // Goes to the AUTH path like the start requests. The session id together with the code value
    // sets this body apart from the offline QR start request, which carries neither.
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiAuthenticationPath.AUTH.path(),
        OfflineQrCodeValidationRequest.builder()
            .userId(accountId.getId())
            .passcode(code.value())
            .sessionId(sessionId.getSessionId())
            .build()
    );
  }

  /**
   * Request to FIDA: Start authentication with username-less QR code.
   */
  public RestRequest authenticateWithUsernamelessQrCode(Duration sessionTimeout, Optional<Airlock2FAMessage> message) throws JsonProcessingException {
    // getSeconds returns a long, but the request body takes an int.
    long seconds = sessionTimeout.getSeconds();
    // Guards the int cast below. For example, 2,147,483,648 seconds is rejected with a
    // ViolationException, while 2,147,483,647 passes and is cast unchanged.
    if (seconds > Integer.MAX_VALUE) {
      throw new ViolationException("Duration seconds do not fit in Integer");
    }
    // With no message, the type falls back to null and the extra infos to empty, as in the other
    // requests where the message is optional.
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiAuthenticationPath.AUTH.path(),
        new AuthenticationWithUsernamelessQrCodeRequest(
            (int) seconds,
            message.map(Airlock2FAMessage::getType).orElse(null),
            message
                .map(m -> extraInfoProcessor.get().toExtraInfosForUnknownDevice(m))
                .orElse(ExtraInfos.emptyExtraInfos()))
        );
  }

  /**
   * Builds the exchange-token request for an existing session and posts it to
   * AUTH_EXCHANGE_TOKENS. The lifetime is sent as whole seconds, so PT5M becomes 300, together
   * with the token count, URI schema and associated domain.
   */
  public RestRequest fetchAuthenticationExchangeTokensRequest(Airlock2FAAccountId accountId, Airlock2FASessionId sessionId,
      Duration exchangeTokenLifetime, int totalExchangeTokens, String uriSchema, String associatedDomain) throws JsonProcessingException {
    return futuraeRequestFactory.createPostRequest(
        FuturaeAuthApiExchangeTokensPath.AUTH_EXCHANGE_TOKENS.path(),
        new FuturaeSessionExchangeTokensRequest(accountId.getId(), sessionId.getSessionId(), (int) exchangeTokenLifetime.getSeconds(),
            totalExchangeTokens, uriSchema, associatedDomain));
  }

}
