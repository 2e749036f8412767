/*
 * Propagates the authenticated identity to the configured SAML2 service provider. It chooses
 * SP-initiated or IdP-initiated SSO by whether the flow holds an SP-initiated request attribute.
 * In both cases it builds propagation attributes, passes their continuation id to the continuation
 * URI propagation, and writes one message to the signing logger and the helpdesk logger. A
 * federation session is obtained first and replaced with a new one if it belongs to another user.
 * At the end, the session is stored with the user id and the propagation attributes. The
 * propagation itself is unconditional.
 */
package com.taldezo.iam.authentication.domain.model.idpropagation;

import com.taldezo.iam.authentication.application.configuration.idpropagation.Saml2IdentityPropagatorConfig;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.flow.api.domain.model.session.FlowAttributeRepository;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.saml2.domain.model.Saml2IdpInitiatedRelayStateProvider;
import com.taldezo.iam.saml2.domain.model.Saml2MetaManager;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2SpInitiatedRequestAttribute;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.domain.model.session.Saml2PropagationAttributes;
import com.taldezo.iam.saml2.domain.model.session.Saml2PropagationAttributesFactory;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(Saml2IdentityPropagatorConfig.class)
public final class Saml2IdentityPropagator implements FlowIdentityPropagator {

    private final Provider<FlowFederationSessionRepository> repository;
    private final Provider<Saml2PropagationAttributesFactory> attributesFactory;
    private final Provider<Saml2SsoContinueUriPropagation> continuationUriPropagation;
    private final Provider<FlowAttributeRepository> attributeRepository;
    /**
     * The configured SP: SP-initiated requests must name it, and IdP-initiated SSO targets it.
     */
    private final Provider<Saml2SpEntityId> configuredSpEntityId;
    private final Provider<Saml2IdpEntityId> idpEntityId;
    /**
     * Supplies the relay state used only on the IdP-initiated branch.
     */
    private final Provider<Saml2IdpInitiatedRelayStateProvider> idpInitiatedRelayStateProvider;
    private final Provider<Saml2MetaManager> metaAliasFactory;
    private final SigningLogger signingLogger;
    private final HelpdeskLogger helpdeskLogger;

    @Inject
    Saml2IdentityPropagator(
            final Provider<FlowFederationSessionRepository> repository,
            final Provider<Saml2PropagationAttributesFactory> attributesFactory,
            final Provider<Saml2SsoContinueUriPropagation> continuationUriPropagation,
            final Provider<FlowAttributeRepository> attributeRepository,
            final Provider<Saml2SpEntityId> configuredSpEntityId,
            final Provider<Saml2IdpEntityId> idpEntityId,
            final Provider<Saml2IdpInitiatedRelayStateProvider> idpInitiatedRelayStateProvider,
            final Provider<Saml2MetaManager> metaAliasFactory,
            final SigningLogger signingLogger,
            final HelpdeskLogger helpdeskLogger) {
        this.repository = repository;
        this.attributesFactory = attributesFactory;
        this.continuationUriPropagation = continuationUriPropagation;
        this.attributeRepository = attributeRepository;
        this.configuredSpEntityId = configuredSpEntityId;
        this.idpEntityId = idpEntityId;
        this.idpInitiatedRelayStateProvider = idpInitiatedRelayStateProvider;
        this.metaAliasFactory = metaAliasFactory;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
    }

    @Override
    public void propagateIdentity(final UserIdentity userIdentity, final UsernameToPropagate usernameToPropagate) {
        // The presence of this attribute is what marks the flow as SP-initiated.
        final Optional<Saml2SpInitiatedRequestAttribute> spInitiatedRequest = attributeRepository.get().tryGetAttribute(Saml2SpInitiatedRequestAttribute.class);
        // The session is obtained before branching but written back only at the end, after the
        // attributes and the continuation propagation succeed.
        final FlowFederationSession federationSession = initializeFlowFederationSession(userIdentity.id());
        Saml2PropagationAttributes propagationAttributes;

        if (spInitiatedRequest.isPresent()) {
            // Rejects an AuthnRequest naming a different SP than the configured one. The
            // FailureException stops the method before any attributes are created or the session
            // is stored.
            if (!spInitiatedRequest.get().getSpEntityId().equals(configuredSpEntityId.get())) {
                throw new FailureException(String.format("SP from AuthnRequest '%s' does not match the configured SP '%s'",
                        spInitiatedRequest.get().getSpEntityId(),
                        configuredSpEntityId.get()));
            }
            propagationAttributes = attributesFactory.get().createSpInitiatedAttributes(
                    userIdentity,
                    usernameToPropagate,
                    spInitiatedRequest.get());
            // SP-initiated continuation needs the request id from the AuthnRequest and the IdP
            // meta alias for the configured IdP entity id, along with the new continuation id.
            continuationUriPropagation.get().spInitiatedPropagate(
                    propagationAttributes.getSsoContinuationId(),
                    spInitiatedRequest.get().getRequestId(),
                    metaAliasFactory.get().idpMetaAlias(idpEntityId.get()));
            logIdPropagation(userIdentity.id(), "SP");
        } else {
            // With no SP request, the attributes target the configured SP and carry the relay
            // state from the provider.
            propagationAttributes = attributesFactory.get().createIdpInitiatedAttributes(
                    userIdentity,
                    usernameToPropagate,
                    configuredSpEntityId.get(),
                    idpInitiatedRelayStateProvider.get().provide());
            continuationUriPropagation.get().idpInitiatedPropagate(propagationAttributes.getSsoContinuationId());
            logIdPropagation(userIdentity.id(), "IDP");
        }

        // Runs after either branch and puts the updated session back into the repository.
        addPropagationAttributesToFederationSession(federationSession, userIdentity.id(), propagationAttributes);
    }

    /**
     * The same message goes to both loggers. For example, "SAML2 SP-initiated SSO: started
     * identity propagation for user ... on SP ...", with the user id quoted by logSafeQuote.
     */
    private void logIdPropagation(UserId userId, String initiationType) {
        String message = String.format("SAML2 %s-initiated SSO: started identity propagation for user %s on SP %s.",
                initiationType,
                LogUtil.logSafeQuote(userId.getValue()),
                configuredSpEntityId.get());
        signingLogger.log(message);
        helpdeskLogger.log(userId, message);
    }

    /**
     * Reuses an existing session unless userChanged says it belongs to someone else. A new session
     * is created when the repository holds none.
     */
    private FlowFederationSession initializeFlowFederationSession(final UserId id) {
        final FlowFederationSessionRepository sessionRepository = repository.get();
        return sessionRepository.getFederationSession()
                .map(preExistingSession -> resetFederationSessionIfUserChanged(preExistingSession, id))
                .orElse(sessionRepository.createNewFederationSession());
    }

    private FlowFederationSession resetFederationSessionIfUserChanged(
            final FlowFederationSession preExistingSession,
            final UserId id) {
        if (userChanged(preExistingSession, id)) {
            return repository.get().createNewFederationSession();
        }
        return preExistingSession;
    }

    /**
     * A session with no authenticated user counts as unchanged and is reused. Only a session bound
     * to a different user is replaced: a session for user A, propagated for user B, yields a new
     * session.
     */
    private boolean userChanged(final FlowFederationSession session, final UserId userId) {
        return session.getAuthenticatedUserId().isPresent() && !session.hasAuthenticatedUserId(userId);
    }

    private void addPropagationAttributesToFederationSession(
            final FlowFederationSession session,
            final UserId authenticatedUserId,
            final Saml2PropagationAttributes propagationAttributes) {
        // The session returned by the setter chain is the one stored.
        final FlowFederationSession updatedSession = session
                .setAuthenticatedUserId(authenticatedUserId)
                .setPropagationAttributes(propagationAttributes);
        repository.get().putFederationSession(updatedSession);
    }

    @Override
    public boolean isConditionFulfilled() {
        // SAML2 propagation is always performed
        return true;
    }
}
