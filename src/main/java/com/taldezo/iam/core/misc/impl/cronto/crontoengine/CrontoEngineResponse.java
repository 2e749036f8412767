/*
 * Wraps the Cronto engine's parsed answer to a challenge behind the CrontoResponse interface.
 * createCrontoEngineResponse parses the user's response against its Challenge, and the private
 * constructor reads the feedback once per field through three helpers, each falling back when
 * feedback is unsupported. createRejectedResponse builds a fixed invalid, rejected instance
 * through the builder instead.
 */
package com.taldezo.iam.core.misc.impl.cronto.crontoengine;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.core.misc.cronto.CrontoResponse;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import cronto.crontosign.exceptions.CSException;
import cronto.crontosign.exceptions.CSNotSupportedException;
import cronto.crontosign.server.engine.Challenge;
import cronto.crontosign.server.engine.Response;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

/**
 * The Cronto engine representation of a Cronto response that was extracted from a http response.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class CrontoEngineResponse implements CrontoResponse {

  private static final ELogger LOG = ELoggerFactory.getLogger(CrontoEngineResponse.class);

  private final boolean valid;
  private final boolean rejected;
  private final Optional<Integer> platformCode;
  private final Optional<CrontoEngineDeviceId> deviceId;

  private CrontoEngineResponse(final Response response) {
    this.valid = response.isValid();
    this.rejected = createRejected(response);
    this.platformCode = createPlatform(response);
    this.deviceId = createDeviceId(response);
  }

  private Optional<CrontoEngineDeviceId> createDeviceId(final Response response) {
    try {
      // When feedback or its device id is unsupported, the device stays empty so no device is tied
      // to the challenge.
      return Optional.of(new CrontoEngineDeviceId(response.getFeedback().getDeviceID()));
    } catch (final CSNotSupportedException e) {
      LOG.debug("Could not get feedback or device id for Cronto response,"
          + " will not set a device for the current challenge. " + e.getMessage());
    }
    return Optional.empty();
  }

  private boolean createRejected(final Response response) {
    boolean rejected = false;
    try {
      // Rejection means feedback explicitly says not authorised; if feedback is unsupported,
      // rejected stays false.
      rejected = !response.getFeedback().isAuthorised();
    } catch (final CSNotSupportedException e) {
      LOG.debug("Could not get feedback for Cronto response," + " will set challenge to rejected. " + e.getMessage());
    }
    return rejected;
  }

  private Optional<Integer> createPlatform(final Response response) {
    try {
      return Optional.of(response.getFeedback().getPlatform());
    } catch (final CSNotSupportedException e) {
      LOG.debug("Could not get feedback or platform id for cronto response,"
          + " will not set a platform for the current challenge. " + e.getMessage());
    }
    return Optional.empty();
  }

  public static CrontoEngineResponse createCrontoEngineResponse(final Challenge challenge, final String userResponse) {
    try {
      // Parsing failures from the engine are rethrown as FailureException with the engine's
      // message.
      return new CrontoEngineResponse(challenge.parseResponse(userResponse));
    } catch (final CSException e) {
      throw new FailureException("error parsing challenge response: " + e.getMessage(), e);
    }
  }

  @Override
  public int getPlatformCode() {
    // Returns -1 when no platform was reported, a value outside the 0 to 6 codes in
    // CrontoEnginePlatformType.
    return this.platformCode.orElse(-1);
  }

  @Override
  public boolean isValid() {
    // Both checks must pass: a response the engine finds valid but whose feedback is not
    // authorised gives false.
    return this.valid && !this.rejected;
  }

  @Override
  public Optional<CrontoEngineDeviceId> getDeviceId() {
    return this.deviceId;
  }

  @Override
  public boolean isRejected() {
    return this.rejected;
  }

  public static CrontoResponse createRejectedResponse() {
    // Both optionals are set to empty explicitly so the getters never return null.
    return CrontoEngineResponse.builder().valid(false).rejected(true).platformCode(Optional.empty()).deviceId(Optional.empty())
        .build();
  }

}
