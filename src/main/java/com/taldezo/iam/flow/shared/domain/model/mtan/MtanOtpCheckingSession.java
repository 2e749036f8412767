/*
 * Holds the state of one mTAN OTP checking step. That state is at most one current OTP, an attempt
 * counter and a resend counter each with its limit, the phone number choices offered, and the
 * chosen one. mapify writes the state under fixed string keys and demapify rebuilds it from them,
 * so the session can be stored between requests. setOtp refuses a second OTP, so clearOtp must run
 * before a new one is issued. destroy resets every mutable field but keeps both limits.
 */
package com.taldezo.iam.flow.shared.domain.model.mtan;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;
import static com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder.mapifiedValues;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.common.api.domain.model.otp.OneTimePassword;
import com.taldezo.iam.common.domain.model.otp.OtpMapifier;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.MtanChoiceToken;
import com.taldezo.iam.flow.api.domain.model.step.StepSession;

import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.Strings;

/**
 * Used only by demapify; its parameters follow the field declaration order: otp, attempts,
 * maxAttempts, choices, selected choice, retransmissions, maxRetransmissions.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class MtanOtpCheckingSession implements StepSession {

  /**
   * These keys are shared by mapify and demapify; changing one makes sessions already stored
   * unreadable under the new name.
   */
  private static final String OTP_KEY = "otp";
  private static final String ATTEMPTS_KEY = "attempts";
  private static final String MAX_ATTEMPTS_KEY = "maxAttempts";
  private static final String CHOICES_KEY = "choices";
  private static final String SELECTED_KEY = "selected";
  private static final String CHOICE_ID_KEY = "id";
  private static final String CHOICE_PRESELECTED_KEY = "preselected";
  private static final String CHOICE_LABEL_KEY = "label";
  private static final String CHOICE_NUMBER_KEY = "number";
  private static final String RESENDS_KEY = "resends";
  private static final String MAX_RESENDS_KEY = "maxResends";

  private Optional<OneTimePassword> otp = Optional.empty();
  @Getter private int attempts;
  private final int maxAttempts;
  @Getter @Setter private List<MtanChoiceToken> mtanChoices = Collections.emptyList();
  @Getter private Optional<MtanChoiceToken> selectedChoice = Optional.empty();
  @Getter private int retransmissions;
  private final int maxRetransmissions;

  /**
   * maxAttempts is required and checked for null. A null maxRetransmissions becomes
   * Integer.MAX_VALUE, so resends are limited only by the counter reaching that value.
   */
  @Builder
  private MtanOtpCheckingSession(
      Integer maxAttempts, @Nullable Integer maxRetransmissions) {
    this.maxAttempts = ViolationException.checkNotNull(maxAttempts);
    this.maxRetransmissions = maxRetransmissions != null ? maxRetransmissions : Integer.MAX_VALUE;
  }

  public void setOtp(OneTimePassword otp) {
    // An existing OTP must be cleared first, which keeps one OTP per session at a time.
    ViolationException.checkFalse(
        hasOtp(), "Cannot create another OTP when an OTP already exists");
    this.otp = Optional.of(otp);
  }

  public OneTimePassword getOtp() {
    // Throws NoSuchElementException when no OTP is held; callers check hasOtp first.
    return otp.orElseThrow();
  }

  public void clearOtp() {
    otp = Optional.empty();
  }

  public boolean hasOtp() {
    return otp.isPresent();
  }

  public boolean maxAttemptsExceeded() {
    // Exceeded once the count reaches the limit: with maxAttempts 3, this is false after two
    // increases and true after the third.
    return attempts >= maxAttempts;
  }

  public void increaseAttempts() {
    attempts++;
  }

  public boolean maxRetransmissionsExceeded() {
    return retransmissions >= maxRetransmissions;
  }

  public void increaseRetransmissions() {
    retransmissions++;
  }

  public Optional<MtanChoiceToken> getMtanChoiceById(String id) {
    // Matching is case-sensitive and null-safe; with duplicate ids the first choice in list order
    // wins, and an unknown id gives an empty result.
    return mtanChoices.stream().filter(c -> Strings.CS.equals(id, c.getId())).findFirst();
  }

  public void selectMtanChoice(MtanChoiceToken choiceToken) {
    this.selectedChoice = Optional.of(choiceToken);
  }

  /**
   * maxAttempts and maxRetransmissions are final and stay as they were, so a destroyed session
   * starts over with the same limits.
   */
  public void destroy() {
    clearOtp();
    attempts = 0;
    retransmissions = 0;
    mtanChoices = Collections.emptyList();
    selectedChoice = Optional.empty();
  }

  @Override
  public MapifiedValues mapify() {
    // The OTP and the selected choice are written only when present, and the choices only when the
    // list is not empty. The counters and limits are always written.
    return mapifiedValues()
        .putIfPresent(OTP_KEY, otp.map(OtpMapifier::mapifyOtp))
        .put(ATTEMPTS_KEY, attempts)
        .put(MAX_ATTEMPTS_KEY, maxAttempts)
        .putIfNotEmpty(
            CHOICES_KEY,
            mapifyCollection(mtanChoices, MtanOtpCheckingSession::mapifyChoiceToken))
        .putIfPresent(SELECTED_KEY, selectedChoice.map(MtanOtpCheckingSession::mapifyChoiceToken))
        .put(RESENDS_KEY, retransmissions)
        .put(MAX_RESENDS_KEY, maxRetransmissions)
        .build();
  }

  public static MtanOtpCheckingSession demapify(MapifiedValues data) {
    // Argument order must match the private constructor, which follows field order; swapping two
    // int values here would not be caught at compile time.
    return new MtanOtpCheckingSession(
        data.demapifyOptional(OTP_KEY, OtpMapifier::demapifyOtp),
        data.get(ATTEMPTS_KEY),
        data.get(MAX_ATTEMPTS_KEY),
        data.demapifyList(CHOICES_KEY, MtanOtpCheckingSession::demapifyChoiceToken),
        data.demapifyOptional(SELECTED_KEY, MtanOtpCheckingSession::demapifyChoiceToken),
        data.get(RESENDS_KEY),
        data.get(MAX_RESENDS_KEY));
  }

  /**
   * The label is written only when present; the id, the preselected flag and the masked phone
   * number are always written.
   */
  private static MapifiedValues mapifyChoiceToken(MtanChoiceToken token) {
    return mapifiedValues()
        .put(CHOICE_ID_KEY, token.getId())
        .put(CHOICE_PRESELECTED_KEY, token.isPreSelected())
        .putIfPresent(CHOICE_LABEL_KEY, token.getLabel())
        .put(CHOICE_NUMBER_KEY, token.getMaskedPhoneNumber())
        .build();
  }

  private static MtanChoiceToken demapifyChoiceToken(MapifiedValues data) {
    // A missing label becomes null. Note that the constructor takes the number before the label,
    // not in the order the keys are written.
    return new MtanChoiceToken(
        data.get(CHOICE_ID_KEY),
        data.get(CHOICE_PRESELECTED_KEY),
        data.get(CHOICE_NUMBER_KEY),
        data.<String>getOptional(CHOICE_LABEL_KEY).orElse(null));
  }
}
