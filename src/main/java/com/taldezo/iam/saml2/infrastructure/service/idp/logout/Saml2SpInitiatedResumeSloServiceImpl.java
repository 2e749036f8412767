/*
 * Resumes a paused SP-initiated single logout whose state was cached under an ID. resume reads the
 * cache entry for that ID and checks that the stored federation session is in SP-initiated logout.
 * It then marks the session to block REST requests and updates it through the repository. Finally
 * it hands the library a rebuilt copy of the original logout request, together with the stored
 * SAML logout request and relay state. The steps run in this order, so the library is reached only
 * after the checks pass and the session update has been issued.
 */
package com.taldezo.iam.saml2.infrastructure.service.idp.logout;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.saml2.application.service.idp.Saml2SpInitiatedResumeSloService;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloAttributes;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloId;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2SpInitiatedSloCache;
import com.taldezo.iam.saml2.infrastructure.request.RebuiltInitialSpInitiatedSloRequest;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Request;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2IdpFederationLibrary;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

public final class Saml2SpInitiatedResumeSloServiceImpl implements Saml2SpInitiatedResumeSloService {

    private final Provider<Saml2SpInitiatedSloCache> spInitiatedSloCache;
    private final Provider<FlowFederationSessionRepository> federationSessionRepository;
    private final Provider<Saml2IdpFederationLibrary> library;
    private final Provider<Saml2Request> request;

    @Inject
    Saml2SpInitiatedResumeSloServiceImpl(
            Provider<Saml2SpInitiatedSloCache> spInitiatedSloCache,
            Provider<FlowFederationSessionRepository> federationSessionRepository,
            Provider<Saml2IdpFederationLibrary> library,
            Provider<Saml2Request> request) {
        this.spInitiatedSloCache = spInitiatedSloCache;
        this.federationSessionRepository = federationSessionRepository;
        this.library = library;
        this.request = request;
    }

    @Override
    public void resume(Saml2SpInitiatedSloId sloId) {
        var cacheEntry = retrieveSloCacheEntry(sloId);
        restoreFederationSession(cacheEntry.federationSession());
        delegateToLibrary(cacheEntry.attributes());
    }

    /**
     * An empty lookup result, for an unknown ID or an expired entry, becomes a ViolationException,
     * so resume stops before any session is checked or changed.
     */
    private Saml2SpInitiatedSloCache.Saml2SpInitiatedSloCacheEntry retrieveSloCacheEntry(Saml2SpInitiatedSloId sloId) {
        return spInitiatedSloCache.get()
                .readOnce(sloId)
                .orElseThrow(
                        () -> new ViolationException("Invalid SP-initiated SLO identifier " + LogUtil.logSafeQuote(sloId) +
                                ":  either no SP-initiated SLO process with this ID exists or a timeout occurred."));
    }

    /**
     * The two checks run in order: first the session must be in single logout at all, then it must
     * be in SP-initiated logout on the IdP. A session in IdP-initiated logout passes the first
     * check and fails the second. Either failure throws FailureException before the block flag is
     * set or the repository is called.
     */
    private void restoreFederationSession(FlowFederationSession federationSession) {
        if (!federationSession.isSingleLogoutInProgress()) {
            throw new FailureException("Unable to do SP-initiated SLO, either user's FlowFederationSession has not yet been marked for " +
                    "SLO, or SLO has already been performed.");
        }
        if (!federationSession.isSpInitiatedSingleLogoutInProgressOnIdp()) {
            throw new FailureException("Request received to do an SP-initiated SLO (single logout) but another type of SLO has already " +
                    "been started on this session before. It looks like a different SLO process has been interrupted " +
                    "(e.g. a SAML SP failed to redirect the client back to us). Continuing logout.");
        }

        federationSession.setBlockRestRequests(true);
        federationSessionRepository.get().updateFederationSession(federationSession);
    }

    private void delegateToLibrary(Saml2SpInitiatedSloAttributes sloAttributes) {
        library.get().resumeSpInitiatedSlo(rebuildInitialSpInitiatedSloRequest(sloAttributes),
                sloAttributes.getSamlSloRequest(),
                sloAttributes.getRelayState());
    }

    /**
     * Wraps the current servlet request but carries the HTTP method, URI and optional query string
     * captured when the logout started, so the library sees the SP's original request. The cast
     * requires the injected Saml2Request to also be an HttpServletRequest, or a ClassCastException
     * is thrown.
     */
    private RebuiltInitialSpInitiatedSloRequest rebuildInitialSpInitiatedSloRequest(Saml2SpInitiatedSloAttributes sloAttributes) {
        var builder = RebuiltInitialSpInitiatedSloRequest.builder()
                .request((HttpServletRequest) request.get())
                .httpMethod(sloAttributes.getHttpMethod())
                .requestUri(sloAttributes.getRequestUri());

        // Each optional part is added only when present. RelayState, SigAlg and Signature become
        // request parameters under their SAML names; for example, a stored signature algorithm
        // becomes the parameter SigAlg.
        sloAttributes.getQueryString().ifPresent(builder::queryString);
        sloAttributes.getRelayState().ifPresent(relayState -> builder.parameter("RelayState", relayState.value()));
        sloAttributes.getSignatureAlgorithm().ifPresent(alg -> builder.parameter("SigAlg", alg.value()));
        sloAttributes.getSignature().ifPresent(signature -> builder.parameter("Signature", signature.value()));

        return builder.build();
    }

}
