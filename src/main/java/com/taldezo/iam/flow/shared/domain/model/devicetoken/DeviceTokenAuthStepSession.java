package com.taldezo.iam.flow.shared.domain.model.devicetoken;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import java.time.Instant;
import java.util.Optional;

import lombok.NonNull;

/** Specific step session for device token authentication methods. */
public final class DeviceTokenAuthStepSession implements StepSession {

  private static final String TOKEN_ID_KEY = "tokenId";
  private static final String CHALLENGE_KEY = "challenge";
  private static final String VALID_TO_KEY = "validTo";

  /**
   * Holds at most one challenge; empty means no verification is pending.
   */
  private Optional<DeviceTokenChallenge> challenge = Optional.empty();

  /**
   * Sets the challenge for this token session.
   *
   * @throws ViolationException if there's already an {@link #isExpectingVerification() unverified
   *     challenge present}
   */
  public void setChallenge(@NonNull final DeviceTokenChallenge newChallenge) {
    // Refusing to overwrite means a pending challenge must be retrieved before a new one can be
    // issued.
    if (challenge.isPresent()) {
      throw new ViolationException("Already created a challenge for device token step session.");
    }

    challenge = Optional.of(newChallenge);
  }

  /**
   * Returns the challenge for later use and forgets this instance. There's no way to retrieve the
   * same challenge a second time. The returned challenge is the same instance as the provided one
   * from earlier.
   *
   * @throws ViolationException if there's no challenge present in the session
   * @see #isExpectingVerification()
   */
  public DeviceTokenChallenge retrieveChallenge() {
    ViolationException.checkPresent(challenge, "No challenge present in device token step session.");

    DeviceTokenChallenge challengeToReturn = challenge.get();
    // Clearing the challenge makes it single-use: a second retrieval throws.
    challenge = Optional.empty();

    return challengeToReturn;
  }

  /**
   * Returns true if a challenge has been set and not yet retrieved.
   *
   * @see #retrieveChallenge()
   */
  public boolean isExpectingVerification() {
    return challenge.isPresent();
  }

  public MapifiedValues mapify() {
    // No challenge maps to empty values, which demapify turns back into an empty session.
    if (challenge.isEmpty()) {
      return new MapifiedValues();
    }

    return MapifiedValuesBuilder.mapifiedValues()
        .put(TOKEN_ID_KEY, challenge.get().getDeviceTokenId())
        .put(CHALLENGE_KEY, challenge.get().getChallenge())
        .put(VALID_TO_KEY, MapificationUtils.mapifyInstant(challenge.get().getValidTo()))
        .build();
  }

  public static DeviceTokenAuthStepSession demapify(final MapifiedValues values) {
    DeviceTokenAuthStepSession session = new DeviceTokenAuthStepSession();

    // Only the challenge key decides whether a challenge is restored; token id and validTo are
    // then read as stored.
    if (!values.containsKey(CHALLENGE_KEY)) {
      return session;
    }

    // Uses the three-argument constructor so restoring keeps the original deadline instead of
    // granting a fresh ten minutes.
    DeviceTokenChallenge challenge =
        new DeviceTokenChallenge(
            (String) values.get(TOKEN_ID_KEY),
            (String) values.get(CHALLENGE_KEY),
            values.demapifyValue(VALID_TO_KEY, MapificationUtils::demapifyInstant));

    // The session is new, so setChallenge cannot throw here.
    session.setChallenge(challenge);
    return session;
  }
}
