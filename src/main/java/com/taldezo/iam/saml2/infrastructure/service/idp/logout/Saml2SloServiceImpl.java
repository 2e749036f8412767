/*
 * Handles a SAML single logout message arriving at this identity provider, routing it by which
 * SAML parameter the current request carries. processSlo requires exactly one of SAMLResponse or
 * SAMLRequest. A SAMLRequest starts SP-initiated logout through the start service. A SAMLResponse
 * means an SP is answering a logout this IdP sent, so the code first makes sure a federation
 * session in logout exists, then resolves the relay state from the cache and lets the federation
 * library process the response. The returned URI is the client's next target; the result is empty
 * only when the library has already redirected the client itself.
 */
package com.taldezo.iam.saml2.infrastructure.service.idp.logout;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.application.service.Saml2LogoutResumeRedirectService;
import com.taldezo.iam.saml2.application.service.idp.Saml2SloService;
import com.taldezo.iam.saml2.application.service.idp.Saml2SpInitiatedStartSloService;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestParameter;
import com.taldezo.iam.saml2.domain.model.idp.Saml2ResponseParameter;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.domain.service.Saml2LibraryIdpCacheService;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Request;
import com.taldezo.iam.saml2.infrastructure.service.idp.Saml2IdpFederationLibrary;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

import org.apache.commons.lang3.Validate;

public final class Saml2SloServiceImpl implements Saml2SloService {

    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2SloServiceImpl.class);

    private final Provider<Saml2Request> request;
    private final Provider<Saml2LogoutResumeRedirectService> redirectService;
    private final Provider<FlowFederationSessionRepository> sessionRepository;
    private final Provider<Saml2IdpFederationLibrary> library;
    private final Provider<Saml2LibraryIdpCacheService> libraryCache;
    private final Provider<Saml2SpInitiatedStartSloService> spInitiatedSloService;

    @Inject
    Saml2SloServiceImpl(
            Provider<Saml2Request> request,
            Provider<Saml2LogoutResumeRedirectService> redirectService,
            Provider<FlowFederationSessionRepository> sessionRepository,
            Provider<Saml2IdpFederationLibrary> library,
            Provider<Saml2LibraryIdpCacheService> libraryCache,
            Provider<Saml2SpInitiatedStartSloService> spInitiatedSloService) {
        this.request = request;
        this.redirectService = redirectService;
        this.sessionRepository = sessionRepository;
        this.library = library;
        this.libraryCache = libraryCache;
        this.spInitiatedSloService = spInitiatedSloService;
    }

    @Override
    public Optional<URI> processSlo() {
        Optional<Saml2ResponseParameter> samlResponse = request.get().samlResponse();
        Optional<Saml2RequestParameter> samlRequest = request.get().samlRequest();
        // The exclusive-or rejects a request with neither parameter and one with both;
        // Validate.isTrue then throws IllegalArgumentException with this message. For example,
        // SAMLResponse present and SAMLRequest absent gives true ^ false = true and passes.
        Validate.isTrue(samlResponse.isPresent() ^ samlRequest.isPresent(),
            "Expected request to contain either a SAMLResponse parameter or a SAMLRequest parameter");

        if (samlResponse.isPresent()) {
            // IdP-initiated SLO
            ensureHasFederationSessionWithSloInProgress();
            Optional<Saml2RelayState> relayState = request.get().relayStateParameter();
            return processSamlResponseFromSp(samlResponse.get(), relayState);
        } else {
            // SP-initiated SLO
            return spInitiatedSlo();
        }
    }

    /**
     * If a federation session exists, it must already be in single logout, or Validate.isTrue
     * throws. If none exists, a new one is created and marked as IdP-initiated logout in progress
     * on the IdP, so the later steps see a session in logout.
     */
    private void ensureHasFederationSessionWithSloInProgress() {
        Optional<FlowFederationSession> session = sessionRepository.get().getFederationSession();
        session.ifPresentOrElse(
            s -> Validate.isTrue(s.isSingleLogoutInProgress()),
            () -> sessionRepository.get().createNewFederationSession().setIdpInitiatedSingleLogoutInProgressOnIdp());
    }

    private Optional<URI> processSamlResponseFromSp(Saml2ResponseParameter samlResponse, Optional<Saml2RelayState> relayState) {
        LOG.info("SAML2 SLO: Received SLO response from SP using " + validateBinding() + " binding.");

        // The relay state sent by the SP is looked up in the library cache and removed from it.
        // The resolved value, which may be empty, replaces the raw parameter passed to the
        // library.
        if (relayState.isPresent()) {
            relayState = libraryCache.get().resolveAndRemoveRelayStateFromCache(relayState.get());
        }

        // The returned boolean says whether the library has already redirected the client, for
        // example on to another SP; false means no redirect was issued, so this method must supply
        // the target URI.
        boolean clientRedirected = library.get().processSingleLogoutResponse(samlResponse, relayState);
        if (!clientRedirected) {
            // Received logout response from last SP, processing logout response redirected to us
            LOG.info("SAML2 SLO Succeeded");
            return Optional.of(redirectService.get().cleanupSessionsAndRedirectToUiLogoutResumeUri());
        } else {
            // there are still participating SPs with whom an SLO needs to be initiated
            return finishLogoutIfSloComplete();
        }
    }

    private Optional<URI> spInitiatedSlo() {
        LOG.info("SAML2 SLO: Starting SP-initiated SLO using " + validateBinding() + " binding.");
        return Optional.of(spInitiatedSloService.get().startSpInitiatedSlo());
    }

    /**
     * Maps the HTTP method to a SAML binding URN that is used only in log messages: POST gives
     * HTTP-POST and GET gives HTTP-Redirect. Any other method, such as PUT, throws
     * ViolationException. Both logout paths call this before the library or the start service is
     * reached.
     */
    private String validateBinding() {
        var httpMethod = request.get().getMethod();
        return switch (httpMethod) {
            case "POST":
                yield "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
            case "GET":
                yield "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
            default:
                throw new ViolationException("Unsupported HTTP method. Expected GET or POST but got " + LogUtil.logSafeQuote(httpMethod));
        };
    }

    /**
     * The library has already redirected the client here, so the result is empty. Local sessions
     * are cleaned up only when the federation session is missing or no longer valid.
     */
    private Optional<URI> finishLogoutIfSloComplete() {
        Optional<FlowFederationSession> session = sessionRepository.get().getFederationSession();
        if (session.isEmpty() || !session.get().isValid()) {
            redirectService.get().cleanupSessions();
        }
        return Optional.empty();
    }

}
