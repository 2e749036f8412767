/*
 * Holds the challenge of one passwordless step between requests and turns it into mapified values
 * and back so the session can be stored. The challenge starts empty, is set once by saveChallenge
 * and is only read afterwards.
 */
package com.taldezo.iam.authentication.domain.model.fido;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKeyCredentialRequestOptions;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.Validate;

@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode
public final class FidoPasswordlessAuthenticationStepSession implements FidoChallengeSession, StepSession {

  private static final String OPTIONS_KEY = "options";

  /**
   * Stays empty until saveChallenge. It is the only field, so it alone decides the equality
   * generated by EqualsAndHashCode.
   */
  private Optional<FidoPublicKeyCredentialRequestOptions> challenge = Optional.empty();

  static FidoPasswordlessAuthenticationStepSession emptySession() {
    return new FidoPasswordlessAuthenticationStepSession();
  }

  @Override
  public FidoPublicKeyCredentialRequestOptions getChallenge() {
    // should be called only when the session is initialized
    return challenge.orElseThrow(() -> new FailureException("Challenge should have been initialized"));
  }

  @Override
  public void saveChallenge(FidoPublicKeyCredentialRequestOptions challenge) {
    // Validate.isTrue throws IllegalArgumentException, so a second save is rejected and the first
    // challenge stays in place.
    Validate.isTrue(this.challenge.isEmpty(), "challenge can only be set once");
    this.challenge = Optional.of(challenge);
  }

  public MapifiedValues mapify() {
    // When no challenge is set, no options entry is written, and demapify then restores an empty
    // challenge, so the uninitialized state survives the round trip.
    return MapifiedValuesBuilder.mapifiedValues()
            .putIfPresent(OPTIONS_KEY, challenge.map(FidoPublicKeyCredentialRequestOptions::mapify))
            .build();
  }

  /**
   * Goes through the private all-args constructor, so the challenge is restored directly without
   * the set-once check in saveChallenge.
   */
  public static FidoPasswordlessAuthenticationStepSession demapify(MapifiedValues values) {
    return new FidoPasswordlessAuthenticationStepSession(
            values.demapifyOptional(OPTIONS_KEY, FidoPublicKeyCredentialRequestOptions::demapify)
    );
  }
}
