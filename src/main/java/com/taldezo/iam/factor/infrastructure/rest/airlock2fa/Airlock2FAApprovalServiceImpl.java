/*
 * Carries out Airlock 2FA approval operations, either by delegating to an authentication service
 * or by sending a Futurae REST request and parsing its response. Each message-approval method
 * takes the same path: the request factory builds a RestRequest, the answer reader for that
 * approval kind is created from that same request, and the REST client reads the response with
 * that reader. Every dependency is held as a Provider and fetched with get() inside each call, so
 * nothing is resolved when the object is constructed. Most failures are rethrown as
 * FailureException naming the account. The Result-returning methods and the passcode method return
 * the delegate's outcome unchanged.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileOnlyRedirectUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPreAuthenticationData;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.MobileOnlyMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OfflineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchAndOfflineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OneTouchMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.OnlineQrCodeMessageApprovalAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeApprovalAnswerReaders;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeExchangeTokenAnswerReaders;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeMessageApprovalRequestFactory;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Optional;

/**
 * Holds no mutable state of its own, so each method depends only on its arguments and on what the
 * providers supply at call time.
 */
public final class Airlock2FAApprovalServiceImpl implements Airlock2FAApprovalService {

  private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAApprovalServiceImpl.class);

  /**
   * Resolved on every call rather than once, so each operation uses whatever instance the provider
   * hands out at that moment.
   */
  private final Provider<Airlock2FAAuthenticationService> authenticationService;
  private final Provider<FuturaeMessageApprovalRequestFactory> requestFactory;
  private final Provider<RestClient> restClient;
  private final Provider<FuturaeApprovalAnswerReaders> answerReaders;
  /**
   * Used only for exchange-token responses, which are read by a different reader family than the
   * approval answers.
   */
  private final Provider<FuturaeExchangeTokenAnswerReaders> exchangeTokenAnswerReaders;

  @Inject
  public Airlock2FAApprovalServiceImpl(final Provider<Airlock2FAAuthenticationService> authenticationService,
      final Provider<FuturaeMessageApprovalRequestFactory> requestFactory, final Provider<RestClient> restClient,
      final Provider<FuturaeApprovalAnswerReaders> answerReaders,
      final Provider<FuturaeExchangeTokenAnswerReaders> exchangeTokenAnswerReaders) {
    this.authenticationService = authenticationService;
    this.requestFactory = requestFactory;
    this.restClient = restClient;
    this.answerReaders = answerReaders;
    this.exchangeTokenAnswerReaders = exchangeTokenAnswerReaders;
  }

  /**
   * Only Airlock2FAAuthenticationException is converted here; any other exception from the
   * delegate reaches the caller unchanged.
   */
  @Override
  public Airlock2FAPreAuthenticationService.PreAuthenticationAnswer preAuthenticate(final Airlock2FAPreAuthenticationData authenticationData) {
    try {
      return authenticationService.get().preAuthenticate(authenticationData);
    }
    catch (final Airlock2FAAuthenticationException e) {
      // The message takes the account id from the pre-authentication data, so that data must not
      // be null even on the failure path.
      throw new FailureException(String.format("Could not pre-authenticate user with Airlock 2FA account %s", authenticationData.accountId()), e);
    }
  }

  @Override
  public OneTouchAndOfflineQrCodeMessageApprovalAnswer approveWithOneTouchAndOfflineQrCode(final Airlock2FAAccountId accountId, final Airlock2FAAuthDevice device,
      final Airlock2FAMessage message) {
    LOG.debug("Requesting approval with One-Touch and Offline QR Code fallback for account: " + accountId);
    // Catching Exception means a failure in request building, in the HTTP call or in parsing the
    // answer all become the same FailureException, with the cause kept for diagnosis.
    try {
      final RestRequest request =
          requestFactory.get().approveTransactionWithOneTouchAndOfflineQrCodeRequestFor(accountId, device, message);
      // The reader is built from the request it will decode, and the client pairs the two to
      // produce the typed answer.
      return restClient.get().read(request, answerReaders.get().forOneTouchAndOfflineQrCode(request));
    }
    catch (final Exception e) {
      throw new FailureException(String.format("Could not approve for user with Airlock 2FA account %s with One-Touch and Offline QR Code", accountId), e);
    }
  }

  @Override
  public OneTouchMessageApprovalAnswer approveWithOneTouch(final Airlock2FAAccountId accountId, final Airlock2FAAuthDevice device, final Airlock2FAMessage message) {
    LOG.debug("Requesting approval with One-Touch for account: " + accountId);
    try {
      // The factory method used here is the push request, and its answer is decoded with the
      // One-Touch reader.
      final RestRequest request = requestFactory.get().approveTransactionWithPushRequestFor(accountId, device, message);
      return restClient.get().read(request, answerReaders.get().forOneTouch(request));
    }
    catch (final Exception e) {
      throw new FailureException(String.format("Could not approve for user with Airlock 2FA id %s with One-Touch", accountId), e);
    }
  }

  /**
   * Takes no device, so the factory builds a request without a target device, yet the answer is
   * decoded with the same One-Touch reader as approveWithOneTouch and has the same answer type.
   */
  @Override
  public OneTouchMessageApprovalAnswer approveWithPushToAll(final Airlock2FAAccountId accountId, final Airlock2FAMessage message) {
    LOG.debug("Requesting approval with One-Touch for account: " + accountId);
    try {
      final RestRequest request = requestFactory.get().approveTransactionWithPushToAllRequestFor(accountId, message);
      return restClient.get().read(request, answerReaders.get().forOneTouch(request));
    }
    catch (final Exception e) {
      // The message adds "(Push-to-All)" so this failure can be told apart from a single-device
      // One-Touch failure.
      throw new FailureException(String.format("Could not approve for user with Airlock 2FA id %s with One-Touch (Push-to-All)", accountId), e);
    }
  }

  @Override
  public OfflineQrCodeMessageApprovalAnswer approveWithOfflineQrCode(final Airlock2FAAccountId accountId,
      final Airlock2FAAuthDevice device, final Airlock2FAMessage message) {
    LOG.debug("Requesting approval with Offline QR Code for account: " + accountId);
    try {
      final RestRequest request =
          requestFactory.get().approveTransactionWithOfflineQrCodeRequestFor(accountId, device, message);
      return restClient.get().read(request, answerReaders.get().forOfflineQrCode(request));
    }
    catch (final Exception e) {
      throw new FailureException("Could not approve with Offline QR Code for user with Airlock 2FA account: " + accountId, e);
    }
  }

  /**
   * Both Optionals go to the factory unchanged; whether an empty redirect URI or timeout is left
   * out of the request is decided there.
   */
  @Override
  public OnlineQrCodeMessageApprovalAnswer approveWithOnlineQrCode(final Airlock2FAAccountId accountId,
      final Optional<Airlock2FAMobileOnlyRedirectUri> mobileOnlyRedirectUri, final Airlock2FAMessage message, final Optional<Duration> sessionTimeout) {
    LOG.debug("Requesting approval with Online QR Code for account: " + accountId);
    try {
      final RestRequest request =
          requestFactory.get().approveTransactionWithOnlineQrCodeRequestFor(accountId, mobileOnlyRedirectUri, message, sessionTimeout);
      return restClient.get().read(request, answerReaders.get().forOnlineQrCode(request));
    }
    catch (final Exception e) {
      throw new FailureException("Could not approve with Online QR Code for user with Airlock 2FA account: " + accountId, e);
    }
  }

  /**
   * Like the online QR code flow but without a session timeout, and its answer is decoded with the
   * Mobile Only reader.
   */
  @Override
  public MobileOnlyMessageApprovalAnswer approveWithMobileOnly(final Airlock2FAAccountId accountId,
      final Optional<Airlock2FAMobileOnlyRedirectUri> mobileOnlyRedirectUri, final Airlock2FAMessage message) {
    LOG.debug("Requesting approval with Mobile Only for account: " + accountId);
    try {
      final RestRequest request =
          requestFactory.get().approveTransactionWithMobileOnlyRequestFor(accountId, mobileOnlyRedirectUri, message);
      return restClient.get().read(request, answerReaders.get().forMobileOnly(request));
    }
    catch (final Exception e) {
      throw new FailureException("Could not approve with Mobile Only for user with Airlock 2FA account: " + accountId, e);
    }
  }

  /**
   * Polls the state of a running transaction through the authentication service; only
   * Airlock2FAAuthenticationException is wrapped.
   */
  @Override
  public Airlock2FAAuthenticationService.AuthenticationStatusAnswer checkTransactionAuthenticationStatus(final Airlock2FAFuturaeAuthSession session) {
    try {
      return authenticationService.get().checkAuthenticationStatus(session);
    }
    catch (final Airlock2FAAuthenticationException e) {
      // The account id in the message comes from the session object, as no separate id is passed
      // in.
      throw new FailureException("Could not check approval status of user with Airlock 2FA account: " + session.getAccountId(), e);
    }
  }

  /**
   * No try block: errors from the Futurae side come back inside the Result as
   * FuturaeErrorResponseException rather than as a thrown exception.
   */
  @Override
  public Result<ImmediateAuthenticationAnswer, FuturaeErrorResponseException> abortTransaction(final Airlock2FAAccountId accountId,
      final Airlock2FASessionId sessionId) {
    return authenticationService.get().abortAuthentication(accountId, sessionId);
  }

  @Override
  public Airlock2FAQrCodeImage retrieveOfflineQrCodeImage(final Airlock2FAAccountId accountId, final Airlock2FAQrCodeUrl url) {
    try {
      return authenticationService.get().retrieveOfflineQrCodeImage(accountId, url);
    }
    catch (final Airlock2FAAuthenticationException e) {
      throw new FailureException("Could not retrieve Offline QR Code image for user with Airlock 2FA account: " + accountId, e);
    }
  }

  /**
   * The session id ties the OTP to the transaction whose offline QR code was shown; the outcome,
   * success or Futurae error, arrives as a Result.
   */
  @Override
  public Result<Airlock2FAAuthenticationService.ValidateOfflineQrCodeAnswer, FuturaeErrorResponseException> validateOfflineQrCode(final Airlock2FAAccountId accountId,
      final Airlock2FASessionId sessionId, final Airlock2FAOtp otp) {
    return authenticationService.get().validateOfflineQrCode(accountId, sessionId, otp);
  }

  /**
   * Delegated with no wrapping, so any exception from the authentication service reaches the
   * caller as is.
   */
  @Override
  public ImmediateAuthenticationAnswer approveWithPasscode(final Airlock2FAAccountId accountId, final Airlock2FAPasscode passcode) {
    return authenticationService.get().authenticateWithPasscode(accountId, passcode);
  }

  /**
   * Builds and sends its own REST request like the approval methods, but has a different failure
   * mapping.
   */
  @Override
  public Airlock2FAExchangeTokensAnswer fetchAuthenticationExchangeTokens(final Airlock2FAAccountId accountId, final Airlock2FASessionId sessionId,
      final Duration exchangeTokenLifetime, final int totalExchangeTokens, final String uriSchema, final String associatedDomain) {
    // Only JsonProcessingException is caught here, so other runtime failures from the factory or
    // the client are not wrapped. Since Java allows a checked exception to be caught only where
    // the try block can throw it, the request factory or the read call must declare it.
    try {
      final RestRequest request = requestFactory.get()
          .fetchAuthenticationExchangeTokensRequest(accountId, sessionId, exchangeTokenLifetime, totalExchangeTokens, uriSchema, associatedDomain);
      return restClient.get().read(request, exchangeTokenAnswerReaders.get().forSessionExchangeTokens(request));
    }
    catch (final JsonProcessingException e) {
      // Unlike the other methods, this one rethrows as Airlock2FAAuthenticationException rather
      // than FailureException. Because the method has no throws clause, that exception type must
      // be unchecked.
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not fetch exchange tokens for user with Airlock 2FA account %s", accountId), e);
    }
  }
}
