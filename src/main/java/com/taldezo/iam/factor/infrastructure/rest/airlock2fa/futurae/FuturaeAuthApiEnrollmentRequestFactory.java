/*
 * Builds the POST requests for Futurae enrollment: enrolling a new or existing user, polling
 * enrollment status, getting flow binding tokens for activation or account recovery, and fetching
 * enrollment exchange tokens. Each method fills a transfer object and hands it, with a path, to
 * the shared FuturaeRequestFactory. The JsonProcessingException from that factory is passed on to
 * the caller. Durations are sent as whole seconds in an int.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiEnrollmentRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiEnrollmentStatusRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeAuthApiFlowBindingTokenRequest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.exchangetoken.FuturaeEnrollmentExchangeTokensRequest;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

public final class FuturaeAuthApiEnrollmentRequestFactory {

  /**
   * Sent as the version field of every flow binding token request.
   */
  private static final int API_VERSION = 1;

  /**
   * These two flow values tell the binding token endpoint whether the token is for a first
   * activation or for account recovery.
   */
  private static final String ACTIVATION_FLOW_TYPE = "enrollment";
  private static final String RECOVERY_FLOW_TYPE = "account_recovery";

  private final FuturaeRequestFactory requestFactory;

  @Inject
  public FuturaeAuthApiEnrollmentRequestFactory(final FuturaeRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
  }

  /**
   * No user id is set, so the enrollment creates a new account. The display name is added only
   * when present; otherwise the field stays unset.
   */
  public RestRequest enrollmentRequestForNewUser(
      final Optional<Airlock2FAAccountDisplayName> displayName,
      final Airlock2FAActivationSettings activationSettings)
      throws JsonProcessingException {
    final FuturaeAuthApiEnrollmentRequest request = enrollmentRequest(activationSettings);
    displayName.ifPresent(name -> request.setDisplayName(name.getValue()));
    return requestFactory.createPostRequest(FuturaeAuthApiEnrollmentPath.ENROLL.path(), request);
  }

  /**
   * Sends the same settings as for a new user, but sets the existing account id as the user id and
   * sends no display name.
   */
  public RestRequest enrollmentRequestForExistingUser(
      final Airlock2FAAccountId existingAccountId, final Airlock2FAActivationSettings activationSettings)
      throws JsonProcessingException {
    final FuturaeAuthApiEnrollmentRequest request = enrollmentRequest(activationSettings);
    request.setUserId(existingAccountId.getId());
    return requestFactory.createPostRequest(FuturaeAuthApiEnrollmentPath.ENROLL.path(), request);
  }

  /**
   * The status is looked up by the pair of account id and activation code.
   */
  public RestRequest enrollmentStatusRequest(
      final Airlock2FAAccountId accountId, final Airlock2FAActivationCode activationCode)
      throws JsonProcessingException {
    final FuturaeAuthApiEnrollmentStatusRequest request = new FuturaeAuthApiEnrollmentStatusRequest();
    request.setUserId(accountId.getId());
    request.setActivationCode(activationCode.getValue());
    return requestFactory.createPostRequest(FuturaeAuthApiEnrollmentPath.ENROLL_STATUS.path(), request);
  }

  /**
   * Binds the token to an activation code. toSeconds drops any sub-second part before the int
   * cast, so a validity of 90.5 seconds is sent as 90. The cast keeps the value only while it fits
   * in an int.
   */
  public RestRequest flowBindingTokenRequest(
      final Airlock2FAActivationCode activationCode, final Duration flowBindingTokenValidity)
      throws JsonProcessingException {
    final FuturaeAuthApiFlowBindingTokenRequest request =
        FuturaeAuthApiFlowBindingTokenRequest.builder()
            .version(API_VERSION)
            .flow(ACTIVATION_FLOW_TYPE)
            .activationCode(activationCode.getValue())
            .validSecs((int) flowBindingTokenValidity.toSeconds())
            .build();
    return requestFactory.createPostRequest(
        FuturaeAuthApiEnrollmentPath.FLOW_BINDING_TOKEN.path(), request);
  }

  /**
   * Binds to the listed devices instead of an activation code, taking each id from
   * Airlock2FADeviceId::id. An empty list is sent as an empty device id list.
   */
  public RestRequest recoveryFlowBindingTokenRequest(
      final List<Airlock2FADeviceId> deviceIds, final Duration flowBindingTokenValidity)
      throws JsonProcessingException {
    final FuturaeAuthApiFlowBindingTokenRequest request =
        FuturaeAuthApiFlowBindingTokenRequest.builder()
            .version(API_VERSION)
            .flow(RECOVERY_FLOW_TYPE)
            .deviceId(deviceIds.stream().map(Airlock2FADeviceId::id).toList())
            .validSecs((int) flowBindingTokenValidity.toSeconds())
            .build();
    return requestFactory.createPostRequest(
        FuturaeAuthApiEnrollmentPath.FLOW_BINDING_TOKEN.path(), request);
  }

  /**
   * Targets the "v1-extended" exchange token path,
   * "/srv/auth/v1-extended/user/enroll/exchange_tokens".
   */
  public RestRequest fetchEnrollmentExchangeTokensRequest(
      final String userId, final String activationCodeShort, final Duration exchangeTokenLifetime,
      final int totalExchangeTokens, final String uriSchema, final String associatedDomain)
      throws JsonProcessingException {
    // The constructor arguments are positional, so their order must match that constructor.
    // getSeconds yields whole seconds just as toSeconds does elsewhere; for example, a two-minute
    // lifetime becomes 120.
    final FuturaeEnrollmentExchangeTokensRequest request = new FuturaeEnrollmentExchangeTokensRequest(
        userId,
        activationCodeShort,
        (int) exchangeTokenLifetime.getSeconds(),
        totalExchangeTokens,
        uriSchema,
        associatedDomain
    );
    return requestFactory.createPostRequest(
        FuturaeAuthApiExchangeTokensPath.ENROLLMENT_EXCHANGE_TOKENS.path(), request);

  }

  /**
   * Shared by both enrollment variants so they send identical settings: the timeout in whole
   * seconds, whether activation and recovery flow binding are enabled, and whether a short
   * activation code is requested.
   */
  private static FuturaeAuthApiEnrollmentRequest enrollmentRequest(
    final Airlock2FAActivationSettings activationSettings) {
    final FuturaeAuthApiEnrollmentRequest request = new FuturaeAuthApiEnrollmentRequest();
    request.setValidSecs((int) activationSettings.enrollmentTimeout().toSeconds());
    request.setEnrollmentFlowBindingEnabled(activationSettings.activationFlowBindingEnabled());
    request.setRecoveryFlowBindingEnabled(activationSettings.recoveryFlowBindingEnabled());
    request.setShortCode(activationSettings.provideActivationCodeShortEnabled());
    return request;
  }

}
