/*
 * Unlocks the current user on initialization and never asks for input. One provider supplies the
 * self-service view of the user (permission and identity), another its lock state, and both are
 * read through get() at each use. On an actual unlock the step adds one unlock to the flow
 * attributes as a TooManyUnlocksRestriction value, writes the signing and helpdesk logs and
 * publishes an unlocked event, then succeeds.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUnlockUserStepConfig;
import com.taldezo.iam.publicselfservice.domain.service.restrictions.TooManyUnlocksRestriction;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Unlocks the current user if public self-service is allowed and the user is locked; skips
 * otherwise.
 */
@LogicForConfig(PublicSelfServiceUnlockUserStepConfig.class)
public class PublicSelfServiceUnlockUserStep implements FlowStep {
  private static final ELogger LOG = ELoggerFactory.getLogger(PublicSelfServiceUnlockUserStep.class);
  private final Provider<PublicSelfServiceUser> resettableUser;
  private final Provider<Lockable> lockableUser;
  private final Provider<UserEventFactory> eventFactory;
  private final Provider<FlowAttributeRepository> attributes;
  private final HelpdeskLogger helpdeskLogger;
  private final SigningLogger signingLogger;

  @Inject
  public PublicSelfServiceUnlockUserStep(
      Provider<PublicSelfServiceUser> resettableUser,
      Provider<Lockable> lockableUser,
      Provider<UserEventFactory> eventFactory,
      Provider<FlowAttributeRepository> attributes,
      HelpdeskLogger helpdeskLogger,
      SigningLogger signingLogger) {
    this.resettableUser = resettableUser;
    this.lockableUser = lockableUser;
    this.eventFactory = eventFactory;
    this.attributes = attributes;
    this.helpdeskLogger = helpdeskLogger;
    this.signingLogger = signingLogger;
  }

  @Override
  public StepResult initialize() {
    // A user without permission is skipped, not failed, and is logged only to the application log,
    // not the helpdesk log.
    if (!resettableUser.get().isPublicSelfServiceAllowed()) {
      LOG.info("Not unlocking user " + quotedName() + " because public self-service is not allowed.");
      return stepResultFactory().skip().build();
    }

    if (lockableUser.get().isLocked()) {
      lockableUser.get().unlock();
      // Records a count of 1 that is put into or merged with any existing value in the flow's
      // attributes.
      attributes.get().putOrMergeAttribute(new TooManyUnlocksRestriction.UnlocksInCurrentFlow(1));
      signingLogger.log("Unlocked user " + quotedName() + ".");
      helpdeskLogger.log(
          resettableUser.get().getIdentity().id(), "User performed self-unlock.");
      eventFactory.get().publishUserUnlockedEvent(resettableUser.get().getIdentity().id());
      return stepResultFactory().success().build();
    }

    // An unlocked user is noted in the helpdesk log before the step is skipped, unlike the
    // not-allowed case.
    helpdeskLogger.log(
        resettableUser.get().getIdentity().id(), "Skipping self-unlock because user is not locked.");
    return stepResultFactory().skip().build();
  }

  private String quotedName() {
    return LogUtil.quote(resettableUser.get().getIdentity().id());
  }

  @Override
  public String getDescription() {
    return "Public Self-Service Unlock User Step";
  }
}
