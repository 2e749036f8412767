/*
 * Resumes a paused SAML2 single sign-on flow at the IdP, for either IdP-initiated or SP-initiated
 * SSO, once the caller presents the continuation id issued earlier. Both entry points load the
 * current federation session and reject it if it lacks an authenticated user or has a single
 * logout running. They clear its session index if the cache no longer holds it, then require
 * unexpired propagation attributes whose continuation id equals the one given. The IdP-initiated
 * path builds parameters from the stored SP entity id, the meta alias of the stored IdP and the
 * relay state, and hands them to the federation library. The SP-initiated path also checks the
 * request id and meta alias, drops the cached authn context and calls the library. Either way, the
 * session's propagation attributes are reset in a finally block.
 */
package com.taldezo.iam.saml2.infrastructure.idp;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.application.service.idp.Saml2SsoContinuationService;
import com.taldezo.iam.saml2.domain.model.Saml2MetaManager;
import com.taldezo.iam.saml2.domain.model.idp.Saml2FederationSessionIndex;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpInitiatedSsoContinuationParameters;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpMetaAlias;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpSsoContinuationId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestId;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.domain.model.session.Saml2PropagationAttributes;
import com.taldezo.iam.saml2.domain.service.Saml2LibraryIdpCacheService;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2IdpFederationLibrary;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

public final class Saml2SsoContinuationServiceImpl implements Saml2SsoContinuationService {

    /**
     * Used only for the debug message written when a session index is cleared.
     */
    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2SsoContinuationServiceImpl.class);

    /**
     * Each collaborator is held as a Provider and resolved with get() at call time, not at
     * construction.
     */
    private final Provider<FlowFederationSessionRepository> repository;
    private final Provider<Saml2IdpFederationLibrary> library;
    /**
     * Maps an IdP entity id to its meta alias; used both to build the IdP-initiated parameters and
     * to check the alias in the SP-initiated path.
     */
    private final Provider<Saml2MetaManager> metaAliasFactory;
    private final Provider<TimeProvider> timeProvider;
    /**
     * Queried for session indexes and AuthnRequests, and cleared of the authn context for a
     * consumed request id.
     */
    private final Provider<Saml2LibraryIdpCacheService> cacheServiceProvider;

    /**
     * @param repository to get the federation session
     */
    @Inject
    Saml2SsoContinuationServiceImpl(final Provider<FlowFederationSessionRepository> repository,
                                    final Provider<Saml2IdpFederationLibrary> library,
                                    final Provider<Saml2MetaManager> metaAliasFactory,
                                    final Provider<TimeProvider> timeProvider,
                                    final Provider<Saml2LibraryIdpCacheService> cacheServiceProvider) {
        this.repository = repository;
        this.library = library;
        this.metaAliasFactory = metaAliasFactory;
        this.timeProvider = timeProvider;
        this.cacheServiceProvider = cacheServiceProvider;
    }

    /**
     * Fetches the continuation data from the federation session, checks its validity and then initiates the
     * IdP-initiated SSO continuation. The propagation attributes of the session are reset afterwards.
     *
     * @param ssoContinuationId SSO continuation id generated from a previous assertion of the flow
     */
    @Override
    public void idpInitiatedSsoFederate(final Saml2IdpSsoContinuationId ssoContinuationId) {
        try {
            // A missing session fails here before any other check; validateSession may also clear
            // the session's index as a side effect.
            FlowFederationSession flowFederationSession = validateSession(repository.get().getFederationSession()
                    .orElseThrow(() -> new ViolationException("Missing federation session")));

            final Saml2PropagationAttributes propagationAttributes = validateContinuationAttribute(
                    flowFederationSession.getPropagationAttributes(), ssoContinuationId);

            // The meta alias is derived from the IdP entity id stored in the attributes, never
            // taken from the caller.
            final Saml2IdpMetaAlias idpMetaAlias = metaAliasFactory.get().idpMetaAlias(propagationAttributes.getIdpEntityId());

            final Saml2IdpInitiatedSsoContinuationParameters parameters = new Saml2IdpInitiatedSsoContinuationParameters(
                    propagationAttributes.getSpEntityId(),
                    idpMetaAlias,
                    propagationAttributes.getRelayState());

            // Reached only after every check has passed; the federation itself is left entirely to
            // the library.
            library.get().doIdpInitiatedSsoFederate(parameters);
        } finally {
            // The session is fetched again because the local variable is unassigned if the first
            // lookup threw; ifPresent skips the reset when no session exists. Being in finally,
            // the reset runs after success and after every failure alike.
            repository.get().getFederationSession().ifPresent(FlowFederationSession::resetPropagationAttributes);
        }
    }

    /**
     * Beyond the shared checks, this path requires the attributes to carry an SP-initiated request
     * id equal to requestId, idpMetaAlias to belong to the stored IdP, and the AuthnRequest to
     * still be cached.
     */
    @Override
    public void spInitiatedSsoFederate(final Saml2IdpSsoContinuationId ssoContinuationId,
                                       final Saml2RequestId requestId,
                                       final Saml2IdpMetaAlias idpMetaAlias) {
        try {
            FlowFederationSession flowFederationSession = validateSession(repository.get().getFederationSession()
                    .orElseThrow(() -> new ViolationException("Missing federation session")));

            final Saml2PropagationAttributes propagationAttributes = validateContinuationAttribute(
                    flowFederationSession.getPropagationAttributes(), ssoContinuationId);

            // Must run before the cache removal below, since its last check looks up the same
            // request id in the cache that is about to be cleared.
            validateSpInitiatedParameters(propagationAttributes, requestId, idpMetaAlias);

            // Ensure that the old AuthnRequest is not used anymore.
            cacheServiceProvider.get().removeCachedAuthnContext(requestId);

            // No parameters are passed; unlike the IdP-initiated path, nothing from the
            // propagation attributes reaches this library call.
            library.get().doSpInitiatedSsoFederate();
        } finally {
            // Same reset as in the IdP-initiated path, for the same reasons.
            repository.get().getFederationSession().ifPresent(FlowFederationSession::resetPropagationAttributes);
        }
    }

    /**
     * Makes sure that the federation session can (still) be linked to an authenticated user and that no single
     * logout is in progress.
     *
     * @param flowFederationSession FlowFederationSession to validate
     * @return the FlowFederationSession
     */
    private FlowFederationSession validateSession(final FlowFederationSession flowFederationSession) {

        // The missing user is checked first, so a session that also has a logout in progress
        // reports only the missing user.
        if (flowFederationSession.getAuthenticatedUserId().isEmpty()) {
            throw new ViolationException(String.format("Invalid federation session. Authenticated user missing in %s",
                    flowFederationSession));
        }

        if (flowFederationSession.isSingleLogoutInProgress()) {
            throw new ViolationException(String.format("Invalid federation session. Single logout in progress for %s. ",
                    flowFederationSession));
        }

        // Reset the session index if we already removed the corresponding authn context from the cache.
        resetSessionIndexIfNotCachedAnymore(flowFederationSession);
        // Returns the same instance so callers can validate and assign in one expression.
        return flowFederationSession;
    }

    /**
     * Changes the session only when an index is present and the cache no longer knows it; an
     * absent or still cached index leaves it untouched.
     */
    private void resetSessionIndexIfNotCachedAnymore(final FlowFederationSession flowFederationSession) {
        Optional<Saml2FederationSessionIndex> sessionIndex = flowFederationSession.getSessionIndex();
        if (sessionIndex.isPresent()) {
            if (!cacheServiceProvider.get().isSessionIndexCached(sessionIndex.get())) {
                LOG.debug("Federation Session's SessionIndex not cached anymore.");
                flowFederationSession.clearSessionIndex();
            }
        }
    }

    /**
     * Checks presence, then expiry against the injected clock, then an exact continuation id
     * match, each failure throwing ViolationException. For example, expired attributes carrying a
     * wrong id report expiry, not the id mismatch.
     */
    private Saml2PropagationAttributes validateContinuationAttribute(final Optional<Saml2PropagationAttributes> propagationAttributes,
                                                                     final Saml2IdpSsoContinuationId continuationId) {

        final Saml2PropagationAttributes result = propagationAttributes.orElseThrow(() -> new ViolationException(
                "Missing SAML2 propagation attributes; no SAML2 identity propagation is currently active."));

        if (result.isExpired(timeProvider.get().getCurrentInstant())) {
            throw new ViolationException("Propagation attributes are no longer valid");
        }

        // Both ids go through LogUtil.logSafeQuote before being placed in the message.
        if (!result.getSsoContinuationId().equals(continuationId)) {
            throw new ViolationException(String.format(
                    "Unexpected SSO continuation ID. Expected SSO continuation ID %s but got %s",
                    LogUtil.logSafeQuote(result.getSsoContinuationId()),
                    LogUtil.logSafeQuote(continuationId)));
        }

        return result;
    }

    /**
     * Checks run in this order: presence of the stored request id, equality with requestId, meta
     * alias ownership, then the cache lookup. The first failure throws, and the later checks are
     * skipped.
     */
    private void validateSpInitiatedParameters(final Saml2PropagationAttributes propagationAttributes,
                                               final Saml2RequestId requestId,
                                               final Saml2IdpMetaAlias metaAlias) {
        final Saml2RequestId expectedRequestId = propagationAttributes.getSpInitiatedRequestId()
                .orElseThrow(() -> new ViolationException("No SP-Initiated SSO parameters present."));

        if (!expectedRequestId.equals(requestId)) {
            throw new ViolationException(String.format(
                    "Unexpected request ID. Expected request ID %s but got %s",
                    LogUtil.logSafeQuote(expectedRequestId),
                    LogUtil.logSafeQuote(requestId)));
        }

        // The expected alias is recomputed from the stored IdP entity id, so an alias of any other
        // IdP is rejected even when the request id matched.
        if (!metaAliasFactory.get().idpMetaAlias(propagationAttributes.getIdpEntityId()).equals(metaAlias)) {
            throw new ViolationException(String.format(
                    "Unexpected meta alias. Meta alias %s does not belong to IdP %s",
                    LogUtil.logSafeQuote(metaAlias),
                    LogUtil.logSafeQuote(propagationAttributes.getIdpEntityId())));
        }

        // An AuthnRequest no longer held by the cache fails the call here, even when every stored
        // value matched.
        if (cacheServiceProvider.get().getAuthnRequestByRequestId(requestId).isEmpty()) {
            throw new ViolationException("Provided request ID does not reference an AuthnRequest in the cache (anymore).");
        }
    }
}
