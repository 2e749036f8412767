/*
 * Calls the remote authentication API to start device enrollment for a new or existing account,
 * check enrollment status, fetch exchange tokens and create flow-binding tokens. Every method
 * follows the same path: it builds a RestRequest with the request factory from its provider, then
 * passes the request and a response handler to the rest client from its provider. That handler
 * decodes the body and maps it to a domain type. The try* methods return a Result holding either
 * the mapped value or a FuturaeErrorResponseException, while the other methods throw
 * FailureException. A JsonProcessingException in any method is rethrown as FailureException.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFlowBindingToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCodeShort;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiEnrollmentResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiEnrollmentStatusResponse;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiFlowBindingTokenResponse;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.Airlock2FAAuthApiEnrollmentResponseMapper.mapEnrollmentSessionFromResponse;
import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeResponseReader.readResponse;

public final class Airlock2FAAuthApiEnrollmentServiceImpl implements Airlock2FAAuthApiEnrollmentService {

  /**
   * Each dependency is resolved with get() on every call rather than once at construction, so each
   * call uses whatever instance the injector supplies at that moment.
   */
  private final Provider<RestClient> restClient;
  private final Provider<FuturaeAuthApiEnrollmentRequestFactory> requestFactory;
  private final Provider<FuturaeExchangeTokenAnswerReaders> exchangeTokenAnswerReaders;

  @Inject
  public Airlock2FAAuthApiEnrollmentServiceImpl(final Provider<RestClient> restClient,
                                                final Provider<FuturaeAuthApiEnrollmentRequestFactory> requestFactory,
                                                final Provider<FuturaeExchangeTokenAnswerReaders> exchangeTokenAnswerReaders) {
    this.restClient = restClient;
    this.requestFactory = requestFactory;
    this.exchangeTokenAnswerReaders = exchangeTokenAnswerReaders;
  }

  /**
   * The optional display name goes to the request factory unchanged. If the read does not yield a
   * body, orElseThrow raises a FailureException built by its no-argument constructor, so the error
   * carries no message.
   */
  @Override
  public Airlock2FAEnrollmentSession startEnrollmentForNewUser(final Optional<Airlock2FAAccountDisplayName> displayName,
                                                               final Airlock2FAActivationSettings activationSettings) {
    try {
      final RestRequest request = requestFactory.get().enrollmentRequestForNewUser(displayName, activationSettings);
      return restClient
          .get()
          .read(
              request,
              response -> {
                final FuturaeAuthApiEnrollmentResponse responseBody = readResponse(response, FuturaeAuthApiEnrollmentResponse.class, request)
                    .orElseThrow(FailureException::new);

                return mapEnrollmentSessionFromResponse(responseBody);
              }
          );
    } catch (JsonProcessingException e) {
      // The JsonProcessingException is not attached as the cause here, unlike in
      // fetchEnrollmentExchangeTokens.
      throw new FailureException("Enrollment call failed");
    }
  }

  /**
   * Uses the same request shape and mapping as the new-user case, but the response is also checked
   * against the account the caller asked for.
   */
  @Override
  public Airlock2FAEnrollmentSession startEnrollmentForExistingUser(final Airlock2FAAccountId existingAccountId, final Airlock2FAActivationSettings activationSettings) {
    try {
      final RestRequest request = requestFactory.get().enrollmentRequestForExistingUser(existingAccountId, activationSettings);
      return restClient
          .get()
          .read(
              request,
              response -> {
                final FuturaeAuthApiEnrollmentResponse responseBody = readResponse(response, FuturaeAuthApiEnrollmentResponse.class, request)
                    .orElseThrow(FailureException::new);

                final Airlock2FAEnrollmentSession session = mapEnrollmentSessionFromResponse(responseBody);

                // The account id is compared with equals against the one mapped from the response.
                // A mismatch throws, instead of returning a session bound to a different account.
                if (!existingAccountId.equals(session.getAccountId())) {
                  throw new FailureException("Enrollment call failed: Mismatch of user ID in request and response.");
                }
                return session;
              }
          );
    } catch (JsonProcessingException e) {
      throw new FailureException("Enrollment call failed");
    }
  }

  /**
   * Throwing variant of tryCheckEnrollmentStatus: it sends the same request and applies the same
   * mapping, and a failure result is turned into a message-less FailureException by orElseThrow.
   */
  @Override
  public Airlock2FAEnrollmentStatus checkEnrollmentStatus(final Airlock2FAAccountId accountId, final Airlock2FAActivationCode activationCode) {
    return this.tryCheckEnrollmentStatus(accountId, activationCode).orElseThrow(FailureException::new);
  }

  @Override
  public Airlock2FAExchangeTokensAnswer fetchEnrollmentExchangeTokens(final Airlock2FAAccountId accountId,
                                                                      final Airlock2FAActivationCodeShort activationCodeShort,
                                                                      final Duration exchangeTokenLifetime,
                                                                      final int totalExchangeTokens,
                                                                      final String uriSchema,
                                                                      final String associatedDomain) {
    try {
      // The account id and short code are unwrapped to raw values before the factory call.
      // Lifetime, token count, URI schema and associated domain are passed unchanged.
      final RestRequest request = requestFactory.get()
          .fetchEnrollmentExchangeTokensRequest(accountId.getId(), activationCodeShort.getValue(),
              exchangeTokenLifetime, totalExchangeTokens, uriSchema, associatedDomain);
      // Decoding is left to a reader built for this specific request, rather than to an inline
      // lambda as in the other methods.
      return restClient.get().read(request, exchangeTokenAnswerReaders.get().forEnrollmentExchangeTokens(request));
    } catch (JsonProcessingException e) {
      throw new FailureException("Could not fetch exchange tokens for enrollment", e);
    }
  }

  /**
   * Unlike checkEnrollmentStatus, this method returns the Result to the caller, so an error
   * response from the remote side can be inspected rather than only thrown.
   */
  @Override
  public Result<Airlock2FAEnrollmentStatus, FuturaeErrorResponseException> tryCheckEnrollmentStatus(final Airlock2FAAccountId accountId, final Airlock2FAActivationCode activationCode) {
    try {
      final RestRequest request = requestFactory.get().enrollmentStatusRequest(accountId, activationCode);
      return restClient.get().read(
          request,
          response -> readResponse(response, FuturaeAuthApiEnrollmentStatusResponse.class, request)
              .mapResult(Airlock2FAAuthApiEnrollmentResponseMapper::mapEnrollmentStatusFromResponse)
      );
    } catch (JsonProcessingException e) {
      throw new FailureException("Enrollment status check call failed");
    }
  }

  @Override
  public Result<Airlock2FAFlowBindingToken, FuturaeErrorResponseException> tryCreateFlowBindingToken(final Airlock2FAActivationCode activationCode, final Duration flowBindingTokenValidity) {
    try {
      // The token is requested for one activation code with the given validity. Only the binding
      // token string from the response is kept, wrapped in Airlock2FAFlowBindingToken.
      final RestRequest request = requestFactory.get().flowBindingTokenRequest(activationCode, flowBindingTokenValidity);
      return restClient.get().read(
          request,
          response -> readResponse(response, FuturaeAuthApiFlowBindingTokenResponse.class, request)
              .mapResult(result -> new Airlock2FAFlowBindingToken(result.getBindingToken()))
      );
    } catch (JsonProcessingException e) {
      throw new FailureException("Flow binding token creation call failed");
    }
  }

  @Override
  public Result<Airlock2FAFlowBindingToken, FuturaeErrorResponseException> tryCreateRecoveryFlowBindingToken(final List<Airlock2FADeviceId> deviceIds, final Duration flowBindingTokenValidity) {
    try {
      // Mirrors tryCreateFlowBindingToken, but the request is built from a list of device ids
      // instead of an activation code. The same response type and mapping are reused.
      final RestRequest request = requestFactory.get().recoveryFlowBindingTokenRequest(deviceIds, flowBindingTokenValidity);
      return restClient.get().read(
          request,
          response -> readResponse(response, FuturaeAuthApiFlowBindingTokenResponse.class, request)
              .mapResult(result -> new Airlock2FAFlowBindingToken(result.getBindingToken()))
      );
    } catch (JsonProcessingException e) {
      throw new FailureException("Recovery flow binding token creation call failed");
    }
  }

}
