/*
 * Asks the remote 2FA API whether an account can authenticate, and repairs device display names
 * when the answer reports invalid ones. preAuthenticate sends the request once. If the reader
 * yields a failure listing devices with invalid names, each device is renamed through the device
 * management service using the username, and the same request is sent again. The second answer is
 * then returned. A JsonProcessingException becomes an Airlock2FAAuthenticationException naming the
 * account.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.infrastructure.restclient.RestClient;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAPreAuthenticationData;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiDeviceManagementService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAPreAuthenticationService;
import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import static com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException.airlock2FAAuthenticationException;

public class Airlock2FAPreAuthenticationServiceImpl implements Airlock2FAPreAuthenticationService {

  private static final ELogger LOG = ELoggerFactory.getLogger(Airlock2FAPreAuthenticationServiceImpl.class);
  private final Provider<RestClient> restClient;
  private final Provider<FuturaeAuthApiPreAuthenticationRequestFactory> requestFactory;
  private final Provider<FuturaeAuthApiPreAuthenticationAnswerReader> answerReader;
  private final Provider<Airlock2FAAuthApiDeviceManagementService> airlock2FADeviceManagementService;

  @Inject
  public Airlock2FAPreAuthenticationServiceImpl(final Provider<RestClient> restClient,
                                                final Provider<FuturaeAuthApiPreAuthenticationRequestFactory> requestFactory,
                                                final Provider<FuturaeAuthApiPreAuthenticationAnswerReader> answerReader,
                                                final Provider<Airlock2FAAuthApiDeviceManagementService> airlock2FADeviceManagementService) {
    this.restClient = restClient;
    this.requestFactory = requestFactory;
    this.answerReader = answerReader;
    this.airlock2FADeviceManagementService = airlock2FADeviceManagementService;
  }

  @Override
  public PreAuthenticationAnswer preAuthenticate(final Airlock2FAPreAuthenticationData preAuthenticationData) throws Airlock2FAAuthenticationException {
    final Airlock2FAAccountId accountId = preAuthenticationData.accountId();
    LOG.debug("Pre-authenticating (checking) Airlock 2FA account: " + accountId);
    try {
      // The request is built once and reused for the retry, so both reads ask about the same
      // account.
      final RestRequest request = requestFactory.get().preAuthenticateRequestFor(accountId);

      final Result<PreAuthenticationAnswer, DevicesWithInvalidName> answer = getPreAuthenticationAnswer(request);
      // When the first answer is present, it is returned without touching any device names.
      if (answer.isPresent()) {
        return answer.get();
      }

      // rename the devices with invalid display names and repeat the pre-authentication
      renameInvalidDeviceNames(preAuthenticationData.username(), answer.getFailure());

      // No second rename round follows the retry, so one invocation makes at most two reads and
      // one rename pass. The retry's result is taken with get() directly.
      return getPreAuthenticationAnswer(request).get();
    } catch (JsonProcessingException e) {
      throw airlock2FAAuthenticationException(String.format("Could not pre-authenticate user with Airlock 2FA account %s", accountId), e);
    }
  }

  /**
   * The reader, created for this request, maps the raw response either to an answer or to the
   * devices whose names are invalid.
   */
  private Result<PreAuthenticationAnswer, DevicesWithInvalidName> getPreAuthenticationAnswer(final RestRequest request) {
    return restClient.get().read(request, answerReader.get().forPreAuth(request));
  }

  private void renameInvalidDeviceNames(final String username, final DevicesWithInvalidName devicesWithInvalidName) {
    // The consumer is created once, bound to the username, and then applied to every listed
    // device. If one rename throws, the loop ends and the exception leaves preAuthenticate before
    // any retry is sent.
    devicesWithInvalidName.devicesWithInvalidName().forEach(airlock2FADeviceManagementService.get().renameInvalidDeviceDisplayName(username));
  }
}
