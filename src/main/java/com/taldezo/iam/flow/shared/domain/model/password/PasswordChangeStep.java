package com.taldezo.iam.flow.shared.domain.model.password;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationMethodVerifyingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;

/**
 * Step that changes a password either with only the new password or with old and new password.
 */
public interface PasswordChangeStep extends AuthenticationMethodVerifyingFlowStep {

  /**
   * Forcedly change the password for the given user.
   *
   * @param newPassword new password for the user
   * @return Result with success or possible errors.
   */
  AuthenticationStepResult changePassword(final Password newPassword);

  /**
   * Change the password for the given identity.
   *
   * @param oldPassword old password for the user
   * @param newPassword new password for the user
   * @return Result with success or possible errors
   */
  AuthenticationStepResult changePassword(
      final Password oldPassword, final Password newPassword);

  /** possible GoTo's in password change flow. */
  enum VoluntaryPasswordChangeStepActions implements StepAction {
    /**
     * Each of these enums has a single constant, so it names exactly one possible GoTo target.
     */
    PASSWORD_CHANGE_REQUIRED
  }

  /** possible GoTo's in mandatory password change flow. */
  enum MandatoryPasswordChangeStepActions implements StepAction {
    MANDATORY_PASSWORD_CHANGE
  }

  /**
   * Error codes a password change can report back through its step result.
   */
  enum PasswordChangeStepErrors implements StepError {
    EXISTING_PASSWORD_WRONG,
    PASSWORD_POLICY_VIOLATED
  }
}
