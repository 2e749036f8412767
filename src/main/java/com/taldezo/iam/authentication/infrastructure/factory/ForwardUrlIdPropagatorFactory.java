package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.domain.model.condition.TargetUriAlreadyPropagatedCondition;
import com.taldezo.iam.authentication.domain.model.idpropagation.TargetURIIdentityPropagator;
import com.taldezo.iam.authentication.domain.model.idpropagation.TargetUriToPropagate;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.domain.model.selection.condition.LogicalNotFlowCondition;
import com.taldezo.iam.login.api.domain.model.location.propagate.URIPropagation;
import com.taldezo.iam.login.domain.model.location.propagate.TargetURIResolver;
import com.taldezo.iam.login.infrastructure.location.propagate.HeaderURIPropagation;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

/**
 * Factory for creating a {@link TargetURIIdentityPropagator}.
 */
public final class ForwardUrlIdPropagatorFactory {

    /**
     * All dependencies are held as providers, so each value is looked up when it is used, not when
     * the factory is injected.
     */
    private final Provider<HttpServletResponse> response;
    private final Provider<FlowSession> flowSession;
    private final Provider<Optional<TargetURIResolver>> targetUriResolver;
    private final Provider<TargetUriToPropagate> propagatedUri;

    /**
     * Create a new {@code ForwardUrlIdPropagatorFactory} from the given arguments.
     *
     * @param response the response which supplies the header used to forward the uri
     * @param flowSession the flow session passed to the propagator
     * @param targetUriResolver the target uri to propagate the user id to (may be {@code Optional.empty()})
     * @param propagatedUri the target uri, which was last used for forwarding
     */
    @Inject
    public ForwardUrlIdPropagatorFactory(Provider<HttpServletResponse> response,
            Provider<FlowSession> flowSession,
            Provider<Optional<TargetURIResolver>> targetUriResolver,
            Provider<TargetUriToPropagate> propagatedUri) {
        this.response = response;
        this.flowSession = flowSession;
        this.targetUriResolver = targetUriResolver;
        this.propagatedUri = propagatedUri;
    }

    /**
     * Creates a {@link TargetURIIdentityPropagator} using the information from the constructor.
     *
     * @return an optional {@code TargetURIIdentityPropagator}.
     *         Empty if no target URI resolver is available.
     */
    public Optional<TargetURIIdentityPropagator> createForwardUrlIdPropagator() {
        // The resolver is fetched on each call, so the result can differ between calls; it is
        // empty whenever no resolver is bound.
        return targetUriResolver.get()
                .map(targetUri -> new TargetURIIdentityPropagator(
                        flowSession,
                        targetUri,
                        createUriPropagation(),
                        () -> new LogicalNotFlowCondition(new TargetUriAlreadyPropagatedCondition(propagatedUri))));
    }

    private URIPropagation createUriPropagation() {
        // The response is fetched on each call, and the URI is forwarded through the default
        // header propagation.
        return HeaderURIPropagation.defaultHeaderURIPropagation(response.get());
    }
}
