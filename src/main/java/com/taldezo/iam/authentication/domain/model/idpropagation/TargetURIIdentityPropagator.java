/*
 * Propagates a target URI to the application the user is being sent to, as a
 * FlowIdentityPropagator chosen through configuration. propagateIdentity reads the unverified
 * forward URI from the flow session's attributes, hands it to the TargetURIResolver to pick the
 * final URI, logs that URI in log-safe form and passes it to URIPropagation. The flow session and
 * the condition are injected as providers and resolved on each call, so they reflect the flow that
 * is active when the method runs. isConditionFulfilled lets the caller decide whether this
 * propagation applies.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.authentication.application.configuration.idpropagation.TargetURIIdentityPropagatorConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.login.api.domain.model.location.propagate.URIPropagation;
import com.taldezo.iam.login.domain.model.location.propagate.TargetURIResolver;
import com.taldezo.iam.login.domain.model.targetapp.TargetApplicationAccessForwardURI;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;

@LogicForConfig(TargetURIIdentityPropagatorConfig.class)
public class TargetURIIdentityPropagator implements FlowIdentityPropagator {
  private static final ELogger LOG = ELoggerFactory.getLogger(TargetURIIdentityPropagator.class);

  private final Provider<FlowSession> flowSession;
  private final TargetURIResolver targetURIResolver;
  private final URIPropagation uriPropagation;
  private final Provider<FlowCondition> condition;

  @Inject
  @Builder(access = AccessLevel.PACKAGE)
  public TargetURIIdentityPropagator(Provider<FlowSession> flowSession,
                                     TargetURIResolver targetURIResolver,
                                     URIPropagation uriPropagation,
                                     Provider<FlowCondition> condition) {
    this.flowSession = flowSession;
    this.targetURIResolver = targetURIResolver;
    this.uriPropagation = uriPropagation;
    this.condition = condition;
  }

  @Override
  public void propagateIdentity(UserIdentity userId, UsernameToPropagate usernameToPropagate) {
    // The resolver receives an Optional, which is empty when the session holds no forward URI
    // attribute, so the choice of target in that case rests with the resolver.
    URI targetURI = targetURIResolver.resolveTargetUri(forwardLocationFromSession());
    // The URI goes through LogUtil.logSafeString before formatting, because it may come from an
    // unverified forward location.
    LOG.info(String.format("Propagating target URI '%s'", LogUtil.logSafeString(targetURI)));
    uriPropagation.propagate(targetURI);
  }

  @Override
  public boolean isConditionFulfilled() {
    // The condition is fetched fresh on every check, so it is evaluated against the current flow.
    return condition.get().isFulfilled();
  }

  /**
   * Empty when the flow attributes hold no TargetApplicationAccessForwardURI.
   */
  private Optional<URI> forwardLocationFromSession() {
    return flowSession.get().flowAttributes()
        .tryGetAttribute(TargetApplicationAccessForwardURI.class)
        .map(TargetApplicationAccessForwardURI::getUnverifiedForwardUri);
  }

}
