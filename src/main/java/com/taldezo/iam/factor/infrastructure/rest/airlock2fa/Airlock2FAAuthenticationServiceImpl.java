/*
 * Adapts the domain's two-factor authentication operations to REST calls against the remote 2FA
 * backend. Nearly every method follows one path. The request factory builds a RestRequest from the
 * arguments, and the answer-reader provider builds a parser for that same request. The REST client
 * then executes the request and returns the parsed, typed answer. Jackson's checked
 * JsonProcessingException is rewrapped as the unchecked Airlock2FAAuthenticationException, naming
 * the account id where one is known. Pre-authentication and offline QR image download skip this
 * path and delegate to their own collaborators; the injected providers are the only state the
 * methods share.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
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
import com.taldezo.iam.factor.domain.model.airlock2fa.DeferredAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.domain.service.airlock2fa.SessionBasedAuthenticationAnswer;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.Airlock2FAPreAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthenticationAnswerReaders;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeExchangeTokenAnswerReaders;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.Optional;

/**
 * This implementation of the {@link Airlock2FAAuthenticationService} interface is based on Futurae.
 */
public class Airlock2FAAuthenticationServiceImpl implements Airlock2FAAuthenticationService {

  /**
   * Shared by every instance. The debug lines below put the account id in their text, while the
   * status-failure handler logs its timeout case at info level.
   */
  private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAAuthenticationServiceImpl.class);

  /**
   * Each dependency is kept as a Provider and resolved with get() inside the method that needs it,
   * so the constructor only stores the providers and fetches nothing.
   */
  private final Provider<RestClient> restClient;
  private final Provider<FuturaeAuthenticationRequestFactory> requestFactory;
  private final Provider<QrCodeImageReader> qrCodeImageReader;
  private final Provider<FuturaeAuthenticationAnswerReaders> answerReaders;
  private final Provider<FuturaeExchangeTokenAnswerReaders> exchangeTokenAnswerReaders;
  /**
   * Typed as the concrete implementation rather than the domain interface, so the injector must be
   * able to supply that class itself.
   */
  private final Provider<Airlock2FAPreAuthenticationServiceImpl> preAuthenticationService;

  /**
   * @param restClient                  - {@link RestClient} client that executes the REST calls of the
   *                                    service.
   * @param requestFactory              - {@link FuturaeAuthenticationRequestFactory} that produces the different
   *                                    HTTP REST requests related to Futurae.
   * @param answerReaders               - {@link FuturaeAuthenticationAnswerReaders} that is responsible for
   *                                    reading/parsing the different
   *                                    answers from the Futurae endpoint.
   * @param exchangeTokenAnswerReaders  - {@link FuturaeExchangeTokenAnswerReaders} that is responsible for
   *                                    reading/parsing the different answers for fetching Exchange Tokens from the Futurae
   *                                    endpoint.
   * @param qrCodeImageReader           - {@link QrCodeImageReader} used to obtain the QR Code images.
   * @param preAuthenticationService    - {@link Airlock2FAPreAuthenticationService} that interacts with the
   *                                    Airlock 2FA backend to retrieve relevant data before the actual authentication
   *                                    process starts.
   */
  @Inject
  public Airlock2FAAuthenticationServiceImpl(Provider<RestClient> restClient,
                                             Provider<FuturaeAuthenticationRequestFactory> requestFactory,
                                             Provider<FuturaeAuthenticationAnswerReaders> answerReaders,
                                             Provider<FuturaeExchangeTokenAnswerReaders> exchangeTokenAnswerReaders,
                                             Provider<QrCodeImageReader> qrCodeImageReader,
                                             Provider<Airlock2FAPreAuthenticationServiceImpl> preAuthenticationService) {
    this.restClient = restClient;
    this.requestFactory = requestFactory;
    this.answerReaders = answerReaders;
    this.exchangeTokenAnswerReaders = exchangeTokenAnswerReaders;
    // The constructor takes the QR image reader after the two answer-reader providers, unlike the
    // field order, so direct callers must follow the parameter order and not the field order.
    this.qrCodeImageReader = qrCodeImageReader;
    this.preAuthenticationService = preAuthenticationService;
  }

  @Override
  public Airlock2FAPreAuthenticationService.PreAuthenticationAnswer preAuthenticate(Airlock2FAPreAuthenticationData preAuthenticationData)
      throws Airlock2FAAuthenticationException {
    // Only Airlock2FAAuthenticationException is caught. It is rethrown with the account id from
    // the input data added to the message and the original kept as cause, while any other runtime
    // exception passes through unchanged.
    try {
      return preAuthenticationService.get().preAuthenticate(preAuthenticationData);
    } catch (Airlock2FAAuthenticationException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not pre-authenticate user with Airlock 2FA account %s",
              preAuthenticationData.accountId()), e);
    }
  }

  /**
   * The only start method without an account id. Its session timeout is mandatory, whereas the
   * online QR variant takes the timeout as an Optional.
   */
  @Override
  public DeferredAuthenticationAnswer.UsernamelessQrCodeDeferredAuthenticationAnswer authenticateWithUsernamelessQrCode(Duration sessionTimeout,
                                                                                           Optional<Airlock2FAMessage> message)
      throws Airlock2FAAuthenticationException {
    LOG.debug("Authenticating with Usernameless QR Code.");
    try {
      // No account id is involved, so the error message below cannot name one; the timeout and
      // optional message go to the factory as given.
      RestRequest request = requestFactory.get().authenticateWithUsernamelessQrCode(sessionTimeout, message);
      // The reader is created from the same request that is executed, and the client sends that
      // request and returns whatever that reader produces.
      return restClient.get().read(
          request,
          answerReaders.get().forUsernamelessQrCode(request)
      );
    } catch (JsonProcessingException e) {
      // JsonProcessingException is Jackson's checked exception for JSON processing problems. It is
      // rewrapped here so that callers only ever see one exception type from this method.
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          "Could not authenticate with Usernameless QR Code", e);
    }
  }

  @Override
  public ImmediateAuthenticationAnswer authenticateWithPasscode(Airlock2FAAccountId accountId,
                                                                Airlock2FAPasscode passcode)
      throws Airlock2FAAuthenticationException {
    // Only the account id goes into the debug text; the passcode itself is not logged.
    LOG.debug("Authenticating account with Passcode: " + accountId);
    try {
      RestRequest request = requestFactory.get().authenticateWithPasscodeRequestFor(accountId, passcode);
      return restClient.get().read(
          request,
          answerReaders.get().forPasscode(request)
      );
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not authenticate user with Airlock 2FA account %s with passcode",
              accountId), e);
    }
  }

  @Override
  public SessionBasedAuthenticationAnswer.OneTouchAuthenticationAnswer authenticateWithOneTouch(Airlock2FAAccountId accountId, Airlock2FAAuthDevice device,
                                                               Airlock2FAMessage message)
      throws Airlock2FAAuthenticationException {
    LOG.debug("Authenticating account with One-Touch: " + accountId);
    try {
      // Takes one specific device and a mandatory message, unlike the push-to-all variant below,
      // which has no device argument.
      RestRequest request = requestFactory.get().authenticateWithOneTouchRequestFor(accountId, device, message);
      return restClient.get().read(
          request,
          answerReaders.get().forOneTouch(request)
      );
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format(
              "Could not authenticate user with Airlock 2FA account %s with One-Touch notification",
              accountId), e);
    }
  }

  @Override
  public SessionBasedAuthenticationAnswer.OneTouchAuthenticationAnswer authenticateWithPushToAll(Airlock2FAAccountId accountId, Airlock2FAMessage message)
      throws Airlock2FAAuthenticationException {
    LOG.debug("Authenticating account with One-Touch (Push-to-All): " + accountId);
    try {
      // Uses the same forOneTouch reader as authenticateWithOneTouch, so both methods return the
      // same answer type and parse it the same way; only the request differs, and this one carries
      // no device.
      RestRequest request = requestFactory.get().authenticateWithPushToAllRequestFor(accountId, message);
      return restClient.get().read(
          request,
          answerReaders.get().forOneTouch(request)
      );
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not authenticate user with Airlock 2FA account %s "
                  + "with One-Touch (Push-to-All) notification",
              accountId), e);
    }
  }

  @Override
  public SessionBasedAuthenticationAnswer.OnlineQrCodeAuthenticationAnswer authenticateWithOnlineQrCode(Airlock2FAAccountId accountId,
                                                                       Optional<Airlock2FAMessage> message,
                                                                       Optional<Duration> sessionTimeout)
      throws Airlock2FAAuthenticationException {
    LOG.debug("Authenticating account with online QR Code: " + accountId);
    try {
      // The second factory argument is always Optional.empty() here, so whatever that slot carries
      // is never set through this method; the message and timeout are passed on as given.
      RestRequest request = requestFactory.get()
          .authenticateWithOnlineQrCodeRequestFor(accountId, Optional.empty(), message, sessionTimeout);
      return restClient.get().read(
          request,
          answerReaders.get().forOnlineQrCode(request)
      );
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not authenticate user with Airlock 2FA account %s with Online QR Code", accountId), e);
    }
  }

  @Override
  public SessionBasedAuthenticationAnswer.MobileOnlyAuthenticationAnswer authenticateWithMobileOnly(Airlock2FAAccountId accountId,
                                                                   Optional<Airlock2FAMobileOnlyRedirectUri> mobileOnlyRedirectUri)
      throws Airlock2FAAuthenticationException {
    LOG.debug("Authenticating account with Mobile Only: " + accountId);
    try {
      // The last factory argument is always Optional.empty() from this method, and only the
      // redirect URI varies with the caller.
      RestRequest request = requestFactory.get()
          .authenticateWithMobileAuthRequestFor(accountId, mobileOnlyRedirectUri, Optional.empty());
      return restClient.get().read(
          request,
          answerReaders.get().forMobileOnly(request)
      );
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not authenticate user with Airlock 2FA account %s with Mobile Only", accountId), e);
    }
  }

  /**
   * Declares no checked exception. This compiles only because Airlock2FAAuthenticationException is
   * unchecked, and the catch below still throws it.
   */
  @Override
  public SessionBasedAuthenticationAnswer.OfflineQrCodeAuthenticationAnswer authenticateWithOfflineQrCode(Airlock2FAAccountId accountId,
                                                                         Airlock2FAAuthDevice device,
                                                                         Optional<Airlock2FAMessage> message) {
    LOG.debug("Authenticating account with Offline QR Code: " + accountId);
    try {
      RestRequest request = requestFactory.get().authenticateWithOfflineQrCodeRequestFor(accountId, device, message);
      return restClient.get().read(
          request,
          answerReaders.get().forOfflineQrCode(request)
      );
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not authenticate user with Airlock 2FA account %s with Offline QR Code", accountId), e);
    }
  }

  @Override
  public Airlock2FAQrCodeImage retrieveOfflineQrCodeImage(Airlock2FAAccountId accountId,
                                                          Airlock2FAQrCodeUrl url)
      throws Airlock2FAAuthenticationException {
    LOG.debug("Retrieving Offline QR Code for account: " + accountId);
    // No REST client or answer reader is involved. The URL string goes straight to the image
    // reader, its result is returned as is, and nothing is caught or rewrapped here.
    return qrCodeImageReader.get().retrieveFrom(url.getUrl());
  }

  @Override
  public Result<ValidateOfflineQrCodeAnswer, FuturaeErrorResponseException> validateOfflineQrCode(
      Airlock2FAAccountId accountId, Airlock2FASessionId sessionId, Airlock2FAOtp otp) {
    LOG.debug("Validating Offline QR Code OTP for account: " + accountId);
    try {
      RestRequest request = requestFactory.get().validateOfflineQrCode(accountId, sessionId, otp);
      // The return type wraps the answer in a Result whose failure side is
      // FuturaeErrorResponseException, so an error response can reach the caller as a value. JSON
      // processing problems are still thrown.
      return restClient.get().read(
          request,
          answerReaders.get().forValidateOfflineQrCode(request)
      );
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not validate OTP for user with Airlock 2FA account %s", accountId), e);
    }
  }

  @Override
  public AuthenticationStatusAnswer checkAuthenticationStatus(Airlock2FAFuturaeAuthSession futuraeSession)
      throws Airlock2FAAuthenticationException {
    // Both ids come from the stored session, and the account id is read first so the catch below
    // can put it in the message.
    Airlock2FAAccountId accountId = futuraeSession.getAccountId();
    try {
      RestRequest request = requestFactory.get().checkAuthStatusRequestFor(accountId, futuraeSession.getSessionId());
      // The reader here yields a Result rather than a bare answer, letting the error response be
      // mapped in the next step instead of being thrown by the client.
      Result<AuthenticationStatusAnswer, FuturaeErrorResponseException> result = restClient.get().read(
          request,
          answerReaders.get().forAuthStatusOrError(request)
      );
      // Judging by the types, a successful status passes through unchanged, while a failure goes
      // to handleStatusCheckFailure, whose TIMEOUT answer or exception becomes this method's
      // outcome.
      return result.orMapFailure(Airlock2FAAuthenticationServiceImpl::handleStatusCheckFailure);
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not check authentication status of user with Airlock 2FA account %s", accountId), e);
    }
  }

  /**
   * Turns a failed status check into either a TIMEOUT answer or an exception. Only BAD_REQUEST
   * counts as a timeout, so, as the log line assumes, an expired session ends like an ordinary
   * timeout. Every other error type reaches the throw below with the error response kept as cause.
   */
  private static AuthenticationStatusAnswer handleStatusCheckFailure(FuturaeErrorResponseException exception) {
    if (exception.type() == FuturaeErrorResponseException.FuturaeErrorResponseType.BAD_REQUEST) {
      LOG.info("Bad request while checking authentication status, probably because the session has timed out.");
      // A fresh answer carrying only the TIMEOUT result; the caller cannot tell it apart from a
      // timeout reported by the backend itself.
      return new AuthenticationStatusAnswer(AuthenticationStatusResult.TIMEOUT);
    }
    throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
        "Unexpected failure response while checking Airlock 2FA authentication status", exception);
  }

  @Override
  public Result<AuthenticationStatusAnswer, FuturaeErrorResponseException> checkAuthenticationStatusUsernameless(
      Airlock2FASessionId sessionId) {
    try {
      RestRequest request = requestFactory.get().checkAuthStatusRequestFor(sessionId);
      // Unlike checkAuthenticationStatus, the Result is returned unmapped. A BAD_REQUEST is not
      // turned into TIMEOUT here, so the caller must handle every failure type itself.
      return restClient.get().read(
          request,
          answerReaders.get().forAuthStatusOrError(request)
      );
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          "Could not check authentication status of usernameless authentication", e);
    }
  }

  @Override
  public Result<ImmediateAuthenticationAnswer, FuturaeErrorResponseException> abortAuthentication(
      Airlock2FAAccountId accountId, Airlock2FASessionId sessionId) {
    try {
      RestRequest request = requestFactory.get().abortAuthenticationRequestFor(accountId, sessionId);
      // Abort uses its own reader and returns an immediate answer inside a Result, so an error
      // response from the backend can be inspected by the caller instead of arriving as an
      // exception.
      return restClient.get().read(
          request,
          answerReaders.get().forAbort(request)
      );
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not abort authentication or transaction for user with Airlock 2FA account %s",
              accountId), e);
    }
  }

  @Override
  public Airlock2FAExchangeTokensAnswer fetchAuthenticationExchangeTokens(
      Airlock2FAAccountId accountId, Airlock2FASessionId sessionId, Duration exchangeTokenLifetime, int totalExchangeTokens, String uriSchema,
      String associatedDomain) {
    try {
      // Lifetime, count, URI schema and associated domain reach the factory unchanged. No range
      // check on totalExchangeTokens is done here, so zero or negative values go through as given.
      RestRequest request = requestFactory.get()
          .fetchAuthenticationExchangeTokensRequest(accountId, sessionId, exchangeTokenLifetime, totalExchangeTokens,
              uriSchema, associatedDomain);
      // The only method that parses with the separate exchange-token reader provider instead of
      // the authentication answer readers.
      return restClient.get().read(
          request,
          exchangeTokenAnswerReaders.get().forSessionExchangeTokens(request)
      );
    } catch (JsonProcessingException e) {
      throw Airlock2FAAuthenticationException.airlock2FAAuthenticationException(
          String.format("Could not fetch exchange tokens for user with Airlock 2FA account %s",
              accountId), e);
    }
  }
}
