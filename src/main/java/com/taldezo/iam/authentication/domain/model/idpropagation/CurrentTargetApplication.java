/*
 * Gives access to what applies to the flow's target application: its id, the identity propagators,
 * the WAF credentials and the target to use when the flow completes. Every value is taken from its
 * Provider at call time, not at construction. propagateIdentity needs a username to propagate and
 * runs only those propagators whose condition is fulfilled.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.common.domain.model.auth.idpropagation.WafCredential;
import com.taldezo.iam.flow.api.domain.model.flow.ApplicationId;
import com.taldezo.iam.login.domain.model.location.propagate.TargetURIResolver;
import com.taldezo.iam.login.domain.model.targetapp.WafCredentialProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class CurrentTargetApplication {

    private final Provider<ApplicationId> applicationId;
    /**
     * Empty means no username is available, and propagateIdentity fails in that case.
     */
    private final Provider<Optional<UsernameToPropagate>> usernameToUsernameProvider;
    private final Provider<List<FlowIdentityPropagator>> idPropagators;
    private final Provider<List<WafCredentialProvider>> wafCredentialProviders;
    private final Provider<Optional<TargetURIResolver>> targetOnFlowCompletion;

    @Inject
    public CurrentTargetApplication(
            Provider<ApplicationId> applicationId,
            Provider<Optional<UsernameToPropagate>> usernameToUsernameProvider,
            Provider<List<FlowIdentityPropagator>> idPropagators,
            Provider<List<WafCredentialProvider>> wafCredentialProviders,
            Provider<Optional<TargetURIResolver>> targetOnFlowCompletion) {
        this.applicationId = applicationId;
        this.usernameToUsernameProvider = usernameToUsernameProvider;
        this.idPropagators = idPropagators;
        this.wafCredentialProviders = wafCredentialProviders;
        this.targetOnFlowCompletion = targetOnFlowCompletion;
    }

    public void propagateIdentity(UserIdentity userId) {
        // Resolved before any propagator is checked, so a missing username throws FailureException
        // even when no propagator's condition holds.
        UsernameToPropagate usernameToPropagate = usernameToUsernameProvider.get().orElseThrow(() -> new FailureException("Username to propagate was empty."));
        // The stream handles one element at a time in list order, so each condition is checked
        // just before its propagator would run. An exception from one propagator stops the ones
        // after it.
        idPropagators.get().stream()
                .filter(FlowIdentityPropagator::isConditionFulfilled)
                .forEach(p -> p.propagateIdentity(userId, usernameToPropagate));
    }

    /**
     * Joins the credentials of every provider in provider order into one list that cannot be
     * modified. The list is empty when there are no providers or none return any credentials.
     */
    public List<WafCredential> getWafCredentials() {
        return wafCredentialProviders.get().stream()
                .map(WafCredentialProvider::getCredentials)
                .flatMap(Collection::stream)
                .toList();
    }

    public Optional<TargetURIResolver> getTargetOnFlowCompletion() {
        return targetOnFlowCompletion.get();
    }

    public ApplicationId getApplicationId() {
        return applicationId.get();
    }
}
