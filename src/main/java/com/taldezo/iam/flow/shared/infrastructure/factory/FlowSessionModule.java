/*
 * Makes the current flow session injectable under three interfaces, all backed by the session
 * taken from the MultiFlowCapableUserSession. Injecting any of them while no flow session is
 * current throws FailureException. The expected step action comes from the same session's last
 * step result. It is empty when there is no session, no last result or no next action.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.session.CurrentlyExpectedStepAction;
import com.taldezo.iam.flow.domain.model.session.InternalFlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionImpl;
import com.taldezo.iam.flow.shared.domain.model.session.MultiFlowCapableUserSession;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * This module depends on generics
 */
public final class FlowSessionModule extends PrivateModule {

  @Provides
  FlowSessionImpl provideFlowSessionImpl(MultiFlowCapableUserSession userSession) {
    // Precondition: the current flow session must be a FlowSessionImpl, otherwise the cast throws
    // ClassCastException.
    return (FlowSessionImpl) userSession.getCurrentFlowSession().orElseThrow(() -> new FailureException("No current flow session"));
  }

  @Exposed
  @Provides
  CurrentlyExpectedStepAction provideCurrentlyExpectedNextStepAction(MultiFlowCapableUserSession userSession) {
    // Chaining flatMap lets each of the three absent cases collapse into one empty Optional
    // instead of an exception.
    return new CurrentlyExpectedStepAction(userSession.getCurrentFlowSession().flatMap(InternalFlowSession::lastResult)
            .flatMap(StepResult::nextAction));
  }

  @Override
  protected void configure() {
    // All three interfaces resolve through provideFlowSessionImpl, so each yields the session that
    // the user session reports as current.
    bind(FlowSession.class).to(FlowSessionImpl.class);
    expose(FlowSession.class);

    bind(InternalFlowSession.class).to(FlowSessionImpl.class);
    expose(InternalFlowSession.class);

    bind(UserDependentFlowSession.class).to(FlowSessionImpl.class);
    expose(UserDependentFlowSession.class);
  }
}
