/*
 * Flow step that, when initialized, orders a new password letter for the current user and records
 * the order. It writes to the signing log, places the order through the user's AuthUserBean,
 * writes a helpdesk entry and publishes an event, then reports success.
 */
package com.taldezo.iam.flow.shared.domain.model.password;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.password.event.UserPasswordEventFactory;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.password.PasswordLetterOrderStepConfig;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(PasswordLetterOrderStepConfig.class)
public final class PasswordLetterOrderStep implements FlowStep {

   private final Provider<UserPrincipal> user;
   private final Provider<UserPasswordEventFactory> eventFactory;
   private final HelpdeskLogger helpdeskLogger;
   private final SigningLogger signingLogger;

   @Inject
   public PasswordLetterOrderStep(
         Provider<UserPrincipal> user,
         Provider<UserPasswordEventFactory> eventFactory,
         HelpdeskLogger helpdeskLogger,
         SigningLogger signingLogger
   ) {
      this.user = user;
      this.eventFactory = eventFactory;
      this.helpdeskLogger = helpdeskLogger;
      this.signingLogger = signingLogger;
   }

   @Override
   public StepResult initialize() {
      // The id is read once and reused for both log entries, the order call and the event.
      UserId userId = user.get().getId();
      // Logged before the order call, so the attempt is recorded even if orderNewPassword throws;
      // the helpdesk entry, the event and the success result come only after it returns.
      signingLogger.log("Ordering new password letter for user " + LogUtil.quote(userId) + '.');
      ((AuthUserBean) user.get().user()).orderNewPassword(userId.getValue());
      helpdeskLogger.log(userId, "User ordered new password letter.");
      eventFactory.get().publishPasswordLetterOrderedEvent(userId);
      return stepResultFactory().success().build();
   }

   @Override
   public String getDescription() {
      return "Password Letter Order Step";
   }

}
