/*
 * Verifies a submitted email OTP by handing it to the current flow, starting a new flow when none
 * is active.
 */
package com.taldezo.iam.flow.shared.domain.model.email;

import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

/**
 * Interaction API for verifying email OTPs.
 */
public final class EmailVerification {

   private final FlowProvider flowProvider;

   @Inject
   public EmailVerification(FlowProvider flowProvider) {
      this.flowProvider = flowProvider;
   }

   public FlowResult verifyEmailOtp(UnverifiedOtp otp) {
      // The call is routed to the flow's step typed as EmailVerificationStep, and that step's
      // result becomes the returned flow result.
      return flowProvider.getCurrentOrStartNew()
            .execute(step -> step.verifyEmailOtp(otp), EmailVerificationStep.class);
   }

}
