/*
 * Handles a SAML 2.0 logout request that an IdP sends to this SP, split over two browser requests.
 * processIdpInitiatedSlo validates the request through the federation library and marks the user's
 * federation session as being in IdP-initiated SLO, creating the session if absent. It stores the
 * session and the validated request in a cache under a new continuation ID, then redirects the
 * browser to the UI logout page. The UI is sent on to a continue URL carrying that ID, which
 * reaches continueIdpInitiatedSlo. That method reads the cache entry, writes the cached session
 * back to the repository, lets the library finish the logout, ends the local sessions and finally
 * terminates the federation session.
 */
package com.taldezo.iam.saml2.infrastructure.service.sp.logout;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.saml2.infrastructure.sp.Saml2SpJerseyUrls.SLO_CONTINUE_URI;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.application.service.session.SessionTerminationService;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.domain.model.sp.logout.Saml2SpSloContinuationId;
import com.taldezo.iam.saml2.domain.service.Saml2FlowFederationSessionTerminationService;
import com.taldezo.iam.saml2.infrastructure.service.sp.Saml2SpFederationLibrary;
import com.taldezo.iam.saml2.infrastructure.sp.logout.Saml2IdpInitiatedSloCache;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;

/**
 * Handles IdP-initiated SLO on SPs.
 */
public final class Saml2IdpInitiatedSloServiceImpl {

  private static final ELogger LOG = ELoggerFactory.getLogger(Saml2IdpInitiatedSloServiceImpl.class);

  /**
   * Every dependency is a Provider, so each get() resolves the instance when a method runs rather
   * than when the service is constructed.
   */
  @SuppressWarnings("java:S6813")
  private final Provider<AbsoluteExternalViewUriFactory> externalViewUriFactory;
  @SuppressWarnings("java:S6813")
  private final Provider<Saml2SpFederationLibrary> library;
  @SuppressWarnings("java:S6813")
  private final Provider<Saml2IdpInitiatedSloCache> idpInitiatedSloCache;
  /**
   * Location of the UI logout view; redirectUri makes it absolute through externalViewUriFactory
   * before adding query parameters.
   */
  @SuppressWarnings("java:S6813")
  private final Provider<URI> uiLogoutUri;
  @SuppressWarnings("java:S6813")
  private final Provider<FlowFederationSessionRepository> federationSessionRepository;
  @SuppressWarnings("java:S6813")
  private final Provider<Saml2FlowFederationSessionTerminationService> federationSessionTerminationService;
  @SuppressWarnings("java:S6813")
  private final Provider<SessionTerminationService> sessionTerminationService;

  @Inject
  Saml2IdpInitiatedSloServiceImpl(
      Provider<AbsoluteExternalViewUriFactory> externalViewUriFactory,
      Provider<Saml2SpFederationLibrary> library,
      Provider<Saml2IdpInitiatedSloCache> idpInitiatedSloCache,
      Provider<URI> uiLogoutUri,
      Provider<FlowFederationSessionRepository> federationSessionRepository,
      Provider<Saml2FlowFederationSessionTerminationService> federationSessionTerminationService,
      Provider<SessionTerminationService> sessionTerminationService) {
    this.externalViewUriFactory = externalViewUriFactory;
    this.library = library;
    this.idpInitiatedSloCache = idpInitiatedSloCache;
    this.uiLogoutUri = uiLogoutUri;
    this.federationSessionRepository = federationSessionRepository;
    this.federationSessionTerminationService = federationSessionTerminationService;
    this.sessionTerminationService = sessionTerminationService;
  }

  public URI processIdpInitiatedSlo() {
    // Returns a redirect to the UI, which performs the local logout before the SAML logout request is processed.
    var validatedLogoutRequest = library.get().validateIdpInitiatedSloRequest();

    LOG.info("Received Single-Logout request from IdP %s for SP %s".formatted(logSafeQuote(validatedLogoutRequest.getIdpEntityID()),
        logSafeQuote(validatedLogoutRequest.getSpEntityID())));

    // When the user has no federation session yet, a new one is created to carry the SLO state.
    // This method makes no updateFederationSession call, so the flagged session reaches the
    // repository only in restoreFederationSession.
    var session = federationSessionRepository.get().getFederationSession()
        .orElseGet(() -> federationSessionRepository.get().createNewFederationSession());
    // The flag must be set before save so that the cached copy can pass the checks in
    // restoreFederationSession; without it, the continuation throws FailureException.
    session.setIdpInitiatedSingleLogoutInProgressOnSp();

    // The returned ID is the only link between this request and the later continuation, and it
    // travels in the redirect URL.
    var id = idpInitiatedSloCache.get().save(session, validatedLogoutRequest);

    LOG.info("Redirecting to the UI to perform the local logout before processing the SAML 2.0 logout request");

    return redirectUri(id);
  }

  /**
   * Builds the UI logout URL with two query parameters. Location holds the full continue URL,
   * including its id, which UriBuilder encodes as a nested value. skipDisclaimer is set to true.
   */
  private URI redirectUri(Saml2SpSloContinuationId id) {
    return UriBuilder.fromUri(externalViewUriFactory.get().createAbsoluteUri(uiLogoutUri.get()))
        .queryParam("Location", sloContinueUrl(id))
        .queryParam("skipDisclaimer", "true")
        .build();
  }

  /**
   * Produces the absolute continue endpoint with id set to the continuation ID value, as an ASCII
   * string ready to be embedded as a query parameter.
   */
  private String sloContinueUrl(Saml2SpSloContinuationId id) {
    return UriBuilder.fromUri(externalViewUriFactory.get().createAbsoluteUri(SLO_CONTINUE_URI.uri()))
        .queryParam("id", id.value())
        .build()
        .toASCIIString();
  }

  /**
   * The ID comes from the browser, so it is parsed and must match a cache entry. If parsing or the
   * lookup throws, that happens before the try block, and in those cases the federation session is
   * not terminated here.
   */
  public void continueIdpInitiatedSlo(String unverifiedSloId) {
    var id = Saml2SpSloContinuationId.parseSloContinuationId(unverifiedSloId);
    var cacheEntry = retrieveSloCacheEntry(id);
    try {
      restoreFederationSession(cacheEntry.federationSession());
      library.get().continueIdpInitiatedSlo(cacheEntry.logoutData());
      // Local sessions end only after the library has processed the cached logout data.
      sessionTerminationService.get().terminateSessions();
    } finally {
      // Runs even when restoring, the library call or the session termination throws, so the
      // federation session ends whether or not the logout succeeds.
      federationSessionTerminationService.get().terminateSession(); // Always
    }
  }

  /**
   * Rejects the cached session unless SLO is in progress on it and that SLO is IdP-initiated on
   * SP. Only then is it written back via updateFederationSession, before the library call in
   * continueIdpInitiatedSlo.
   */
  private void restoreFederationSession(FlowFederationSession federationSession) {
    if (!federationSession.isSingleLogoutInProgress()) {
      throw new FailureException("Unable to do IdP-initiated SLO, either user's FlowFederationSession has not yet been marked for SLO, or SLO has already been performed.");
    }
    if (!federationSession.isIdpInitiatedSingleLogoutInProgressOnSp()) {
      throw new FailureException("Request received to do an IdP-initiated SLO (single logout) but another type of SLO has already been started on this session before. It looks like a different SLO process has been interrupted (e.g. a SAML SP failed to redirect the client back to us). Continuing logout.");
    }
    federationSessionRepository.get().updateFederationSession(federationSession);
  }

  /**
   * An ID with no cache entry throws ViolationException naming the ID in log-safe quotes.
   */
  private Saml2IdpInitiatedSloCache.Saml2IdpInitiatedSloCacheEntry retrieveSloCacheEntry(Saml2SpSloContinuationId id) {
    return idpInitiatedSloCache.get().readOnce(id)
        .orElseThrow(() -> new ViolationException("IdP-Initiated SLO: unknown SLO continuation ID %s".formatted(logSafeQuote(id.toString()))));
  }
}
