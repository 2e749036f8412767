/*
 * Defines the contract for an authentication step that checks an mTAN one-time password.
 * Implementations check a submitted OTP, offer and accept a choice of phone number, and resend the
 * OTP or report whether a resend is possible, each returning a StepResult. The nested classes are
 * the result payloads and write themselves to MapifiedValues and back. The enums list the actions
 * and errors such results can carry.
 */
package com.taldezo.iam.flow.shared.domain.model.mtan;

import static com.taldezo.iam.base.domain.model.mapification.MapificationUtils.mapifyCollection;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.core.misc.authen.result.AuthenticationFailed.MtanChoiceToken;
import com.taldezo.iam.core.misc.authen.result.MtanChoiceTokenMapificationUtil;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultData;
import com.taldezo.iam.flow.api.domain.model.step.StepResultDataCollection;

import java.util.Collection;
import java.util.List;

import lombok.Data;
import lombok.NonNull;
import lombok.Value;

public interface MtanOtpCheckingStep extends AuthenticationFlowStep {

  String RESEND_POSSIBLE_ATTRIBUTE = "resendPossible";
  String PHONE_NUMBER_ATTRIBUTE = "phoneNumber";

  /**
   * The OTP arrives unverified; checking it against the issued one is up to the implementation.
   */
  StepResult checkOtp(UnverifiedOtp otp);

  StepResult getNumberChoice();

  StepResult selectMtanToken(String choiceId);

  StepResult resendOtp();

  StepResult resendOtpPossible();

  @Data
  class MtanNumberChoices
      implements StepResultDataCollection<MtanChoiceToken>, Mapifiable {

    private static final String CHOICES_KEY = "choices";

    /**
     * Lombok's NonNull makes the generated constructor and setter throw NullPointerException on
     * null, so the list may be empty but never null.
     */
    @NonNull private List<MtanChoiceToken> choices;

    @Override
    public Collection<MtanChoiceToken> getElements() {
      return choices;
    }

    @Override
    public MapifiedValues mapify() {
      return MapifiedValuesBuilder.mapifiedValues()
          .putIfNotEmpty(CHOICES_KEY, mapifyCollection(choices, MtanChoiceTokenMapificationUtil::mapifyMtanChoiceToken))
          .build();
    }

    public static MtanNumberChoices demapify(MapifiedValues data) {
      return new MtanNumberChoices(data.demapifyList(CHOICES_KEY, MtanChoiceTokenMapificationUtil::demapifyMtanChoiceToken));
    }
  }

  @Value
  class MtanOtpResendPossible implements StepResultData {

    private static final String OTP_RESEND_POSSIBLE_KEY = "otpResendPossible";

    boolean otpResendPossible;

    /**
     * Static factory over the generated all-args constructor, so callers can write of(condition).
     */
    public static MtanOtpResendPossible of(boolean condition) {
      return new MtanOtpResendPossible(condition);
    }

    @Override
    public MapifiedValues mapify() {
      return MapifiedValuesBuilder.mapifiedValues()
          .put(OTP_RESEND_POSSIBLE_KEY, otpResendPossible)
          .build();
    }

    /**
     * Reads back the single boolean written by mapify under the same key.
     */
    public static MtanOtpResendPossible demapify(MapifiedValues data) {
      return new MtanOtpResendPossible(data.get(OTP_RESEND_POSSIBLE_KEY));
    }
  }

  enum MtanAuthStepActions implements StepAction {
    MTAN_OTP_REQUIRED,
    MTAN_TOKEN_CHOICE_REQUIRED
  }

  enum MtanAuthStepErrors implements StepError {
    MTAN_OTP_WRONG,
    MTAN_OTP_EXPIRED,
    MTAN_OTP_RESEND_REFUSED,
    MTAN_TOKEN_CHOICE_FAILED
  }
}
