package com.taldezo.iam.flow.shared.domain.model.cronto;

import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;
import static com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache.demapifyPollingCache;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.core.misc.impl.authen.cronto.CrontoPushDeviceChoice;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult.CrontoMethod;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;
import com.taldezo.iam.flow.shared.domain.model.session.PollingResultCache;
import com.taldezo.iam.flow.shared.domain.service.cronto.CrontoCheckingServiceImpl;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

/**
 * The session ingredients of the {@link CrontoCheckingStepImpl}.
 */
@Getter
@SuppressFBWarnings(justification = "generated code")
@RequiredArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class CrontoCheckingStepSession implements StepSession {

  /**
   * These keys, together with the "pollingCache" literal, must match in mapify and demapify, or
   * stored sessions cannot be read back.
   */
  private static final String SESSION_KEY = "session";

  private static final String CHALLENGE_KEY = "challenge";

  private static final String CHOICES_KEY = "choices";

  /** the ingredients for the polling */
  private final PollingResultCache pollingCache;

  /**
   * This session is created by CrontoCheckingServiceImpl.createNewSession. It is always written
   * and always read, unlike the optional entries.
   */
  private final CrontoCheckingServiceImpl.CrontoCheckingSession serviceSession;

  /** the current Cronto challenge or the empty {@link Optional}. */
  private Optional<CrontoAuthChallenge> challenge = Optional.empty();

  /** Push device choices available to the user for selection */
  @Setter
  private List<CrontoPushDeviceChoice> pushDeviceChoices = Collections.emptyList();

  /**
   * Set the {@link #challenge current Cronto challenge} and clear the push device choices if present.
   *
   * @param challenge
   *           the {@link CrontoAuthChallenge} to be used. Must not be {@code null}.
   */
  public void setChallenge(@NonNull CrontoAuthChallenge challenge) {
    // Issuing a challenge ends any pending device selection, which is why the choices are reset
    // here.
    this.challenge = Optional.of(challenge);
    this.pushDeviceChoices = Collections.emptyList();
  }

  /**
   * Clear the {@link #challenge current Cronto challenge}.
   */
  public void clearChallenge() {
    // The push device choices are left as they are.
    challenge = Optional.empty();
  }

  public boolean isExpectingOtpVerification() {
    // Any stored challenge, whether online or offline, allows OTP entry.
    return challenge.isPresent();
  }

  public boolean isOnlineVerificationPossible() {
    return challenge.isPresent() && challenge.get().isOnlineValidation();
  }

  /**
   * Updates the used {@link CrontoMethod}. Used for the device handling.
   *
   * @param usedMethod
   *           the used method
   */
  public void updateChallengeMethod(CrontoMethod usedMethod) {
    // This requires a stored challenge; calling it when the challenge is empty throws
    // NoSuchElementException.
    challenge = Optional.of(challenge.get().withUpdatedMethod(usedMethod));
  }

  /**
   * Mapify this object.
   *
   * @return the mapified session
   */
  public MapifiedValues mapify() {
    // An absent challenge and an empty choice list are omitted from the map. demapify turns
    // missing entries back into an empty Optional and an empty list.
    Mapifier mapifier = Mapifier.getInstance();
    return mapifiedValues()
        .put(SESSION_KEY, mapifier.mapify(serviceSession))
        .putIfPresent(CHALLENGE_KEY, challenge.map(mapifier::mapify))
        .putIfNotEmpty(CHOICES_KEY, pushDeviceChoices.stream().map(CrontoPushDeviceChoice::mapify).toList())
        .putIfPresent("pollingCache", pollingCache.mapify())
        .build();
  }

  /**
   * Demapify values into the {@link CrontoCheckingStepSession}.
   *
   * @param values
   *           the values to read from
   * @return the new {@link CrontoCheckingStepSession}
   */
  public static CrontoCheckingStepSession demapify(MapifiedValues values) {
    Mapifier mapifier = Mapifier.getInstance();
    // The private all-args constructor restores the challenge and the choices, which the public
    // constructor leaves at their defaults.
    return new CrontoCheckingStepSession(
        demapifyPollingCache(values.getOptionalValues("pollingCache")),
        (CrontoCheckingServiceImpl.CrontoCheckingSession) mapifier.demapify(values.getValues(SESSION_KEY)),
        values.demapifyOptional(CHALLENGE_KEY, mapifier::demapify),
        values.demapifyList(CHOICES_KEY, CrontoPushDeviceChoice::demapify));
  }
}
