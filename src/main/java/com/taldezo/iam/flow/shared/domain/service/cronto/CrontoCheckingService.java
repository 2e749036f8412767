package com.taldezo.iam.flow.shared.domain.service.cronto;

import static com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult.CrontoMethod.PUSH;

import com.taldezo.iam.common.api.domain.model.cronto.CrontoDeviceId;
import com.taldezo.iam.core.domain.model.cronto.CrontoOtp;
import com.taldezo.iam.core.misc.cronto.CrontoChallenge;
import com.taldezo.iam.core.misc.impl.authen.CrontoUsedDeviceInfo;
import com.taldezo.iam.core.misc.impl.authen.cronto.CrontoPushDeviceChoice;
import com.taldezo.iam.core.misc.impl.cronto.CrontoChallengeResult.CrontoMethod;
import com.taldezo.iam.core.misc.impl.token.cronto.CrontoDeviceToken;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/** Service to initiate and perform validation of a user through his Airlock CROnto otp app. */
public interface CrontoCheckingService {

  /**
   * Initiates a validation through the user's Airlock CROnto otp app. Generates a random challenge
   * for online validation.
   *
   * @param suppliedCrontoDeviceInfo for checking the used CROnto device.
   * @return the initiate result
   */
  CrontoInitCheckResult initiate(Optional<CrontoUsedDeviceInfo> suppliedCrontoDeviceInfo);

  /**
   * Send a push message to the selected device.
   *
   * @param deviceTokenId token id of the chosen device.
   * @return push device selection result.
   */
  PushDeviceSelectionResult selectPushDevice(String deviceTokenId);

  /**
   * Select a offline method manually.
   *
   * @return push device selection result.
   */
  PushDeviceSelectionResult selectOffline();

  /**
   * Validate the OTP for the challenge (previously obtained through initiate).
   *
   * @param otp to use for validation
   * @return check result with used device id and method
   */
  CrontoCheckResult checkOtp(CrontoOtp otp);

  /**
   * Check whether a challenge has already been answered and perform check if necessary. Only valid
   * for online validation.
   *
   * @return check result with used device id and method
   */
  CrontoCheckResult pollOnlineValidation();

  /**
   * Cancel an ongoing online verification. Only valid for online validation.
   *
   * @return check result with used device id and method
   */
  CrontoCheckResult cancelValidation();

  /**
   * Reasons initiate can fail before any challenge exists.
   */
  enum InitFailureCode {
    ACTIVATION_REQUIRED,
    NO_PUSH_DEVICE,
    NO_ACTIVE_DEVICE,
  }

  @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
  @AllArgsConstructor
  @Getter
  @EqualsAndHashCode
  @ToString
  final class CrontoServiceChallenge {

    CrontoChallenge challenge;
    Optional<CrontoMethod> method;
    List<CrontoDeviceToken> pushDevices;
    Optional<String> pushLoginId;

    /**
     * Counts as a push challenge only if the method is PUSH and at least one push device is
     * listed. PUSH with an empty device list is treated as non-push.
     */
    public boolean isPushChallenge() {
      return method.isPresent() && PUSH == method.get() && !pushDevices.isEmpty();
    }
  }

  /**
   * Built only through the factories. It holds either a failure, a challenge, or device choices
   * for the user to pick from.
   */
  @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  @Getter
  final class CrontoInitCheckResult {

    Optional<InitFailureCode> failure;
    Optional<CrontoServiceChallenge> challenge;

    List<CrontoPushDeviceChoice> deviceChoices;

    public static CrontoInitCheckResult initFailure(@NonNull InitFailureCode code) {
      return new CrontoInitCheckResult(Optional.of(code), Optional.empty(), Collections.emptyList());
    }

    public static CrontoInitCheckResult initChallenge(@NonNull CrontoServiceChallenge challenge) {
      return new CrontoInitCheckResult(Optional.empty(), Optional.of(challenge), Collections.emptyList());
    }

    /**
     * An empty choices list yields a result with no failure, no challenge and no choices.
     */
    public static CrontoInitCheckResult initSelection(@NonNull List<CrontoPushDeviceChoice> choices) {
      return new CrontoInitCheckResult(Optional.empty(), Optional.empty(), choices);
    }
  }

  /**
   * On success it carries the challenge for the chosen device. On failure it carries the choices
   * to offer again.
   */
  @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  @Getter
  final class PushDeviceSelectionResult {
    Optional<CrontoServiceChallenge> challenge;
    List<CrontoPushDeviceChoice> deviceChoices;

    public static PushDeviceSelectionResult selectionSuccess(@NonNull CrontoServiceChallenge challenge) {
      return new PushDeviceSelectionResult(Optional.of(challenge), Collections.emptyList());
    }

    public static PushDeviceSelectionResult selectionFailure(@NonNull List<CrontoPushDeviceChoice> choices) {
      return new PushDeviceSelectionResult(Optional.empty(), choices);
    }
  }

  /**
   * finalResult marks outcomes that end the check. PENDING and WRONG_RETRY allow another poll or
   * OTP; the rest do not.
   */
  enum CheckFailureCode {
    PENDING(false),
    WRONG_RETRY(false),
    WRONG_NO_RETRY(true),
    DEVICE_BLOCKED(true),
    CANCELED(true);

    @Getter private final boolean finalResult;

    @SuppressFBWarnings(justification = "generated code")
    CheckFailureCode(final boolean finalResult) {
      this.finalResult = finalResult;
    }
  }

  /**
   * usedMethod is always set. usedDevice is present only on success.
   */
  @FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  @Getter
  final class CrontoCheckResult {

    Optional<CheckFailureCode> failure;
    CrontoMethod usedMethod;
    Optional<CrontoDeviceId> usedDevice;

    public static CrontoCheckResult checkSuccess(
        @NonNull CrontoDeviceId deviceId, @NonNull CrontoMethod method) {
      return new CrontoCheckResult(Optional.empty(), method, Optional.of(deviceId));
    }

    public static CrontoCheckResult checkFailure(
        @NonNull CheckFailureCode failure, @NonNull CrontoMethod method) {
      return new CrontoCheckResult(Optional.of(failure), method, Optional.empty());
    }

    public boolean isSuccess() {
      return failure.isEmpty();
    }

    /**
     * Success is always final. A failure is final only if its code is; for example, PENDING is not
     * final and CANCELED is.
     */
    public boolean isFinalResult() {
      return failure.isEmpty() || failure.get().isFinalResult();
    }
  }
}
