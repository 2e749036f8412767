/*
 * Propagates identity by running an on-behalf login through OnBehalfLoginSteps. If that login
 * returns a forward URI, the URI is stored as the target URI and passed to URI propagation. The
 * user named in the log lines comes from the current principal's known identity. Every
 * collaborator is a Provider and is resolved when it is used.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.authentication.application.configuration.idpropagation.OnBehalfLoginIdentityPropagationConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowCondition;
import com.taldezo.iam.login.api.domain.model.location.propagate.URIPropagation;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

@LogicForConfig(OnBehalfLoginIdentityPropagationConfig.class)
public final class OnBehalfLoginIdentityPropagation implements FlowIdentityPropagator {

    private static final ELogger LOG = ELoggerFactory.getLogger(OnBehalfLoginIdentityPropagation.class);
    /**
     * Used only to name the user in log lines, through userId().
     */
    private final Provider<PrincipalInfo> user;
    private final Provider<FlowCondition> condition;
    private final Provider<OnBehalfLoginSteps> onBehalfLoginSteps;
    private final Provider<URIPropagation> uriPropagation;
    private final Provider<TargetUriToPropagate> uriToPropagate;

    @Inject
    public OnBehalfLoginIdentityPropagation(Provider<PrincipalInfo> user,
                                            Provider<OnBehalfLoginSteps> onBehalfLoginSteps,
                                            Provider<FlowCondition> condition,
                                            Provider<URIPropagation> uriPropagation,
                                            Provider<TargetUriToPropagate> uriToPropagate) {
        this.user = user;
        this.onBehalfLoginSteps = onBehalfLoginSteps;
        this.condition = condition;
        this.uriPropagation = uriPropagation;
        this.uriToPropagate = uriToPropagate;
    }

    @Override
    public void propagateIdentity(UserIdentity userId, UsernameToPropagate usernameToPropagate) {
        LOG.info("Starting on behalf login identity propagation for user " + LogUtil.quote(userId()));
        // The "Completed" log line below is reached only when this call returns without throwing.
        Optional<URI> forwardUri = onBehalfLoginSteps.get().performOnBehalfLogin();
        LOG.info("Completed on behalf login identity propagation for user " + LogUtil.quote(userId()));
        if (forwardUri.isPresent()) {
            // update URL to propagate only if the back channel call resulted in a new forward url.
            uriToPropagate.get().setTargetUri(forwardUri.get());
            LOG.debug("Propagating redirect URL from backend: " + LogUtil.quote(forwardUri.get().toASCIIString()));
            // The target URI is set first, so the stored target and the propagated URI are the
            // same value.
            uriPropagation.get().propagate(forwardUri.get());
        }
    }

    @Override
    public boolean isConditionFulfilled() {
        // The condition is resolved through its Provider on each check, so it reflects the state
        // at call time.
        if (!condition.get().isFulfilled()) {
            LOG.debug("Condition to propagate identity is NOT fulfilled: " + condition.get().displayName());
            return false;
        }
        return true;
    }
    /**
     * Optional.orElseThrow throws NoSuchElementException when the principal has no known identity,
     * so both log lines in propagateIdentity need an identified principal.
     */
    private UserId userId() {
        return user.get().getKnownIdentity().orElseThrow().id();
    }
}
