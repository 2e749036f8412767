/*
 * Handles an SP-initiated SAML2 single sign-on request on the IdP side before handing it to the
 * federation library. It reads the current flow federation session. If a single logout is already
 * marked in progress, it invalidates that session and returns an absolute logout URI instead of
 * continuing. Otherwise it requires a valid AuthnRequest and drops a session whose index is
 * missing from the library's IdP session cache. When ForceAuthn is set it clears sessions, then
 * runs the library's federation step and returns an empty Optional, so no redirect is chosen here.
 */
package com.taldezo.iam.saml2.infrastructure.service.idp;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.application.configuration.Saml2FlowIdpConfig;
import com.taldezo.iam.saml2.application.service.idp.Saml2SpInitiatedSsoService;
import com.taldezo.iam.saml2.domain.model.idp.Saml2FederationSessionIndex;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.infrastructure.Saml2CommonSpaUrls;
import com.taldezo.iam.saml2.infrastructure.service.Saml2SessionProvider;
import com.sun.identity.saml2.profile.IDPCache;
import com.sun.identity.saml2.protocol.AuthnRequest;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;
import java.util.Optional;

public class Saml2SpInitiatedSsoServiceImpl implements Saml2SpInitiatedSsoService {
    private static final ELogger LOG = ELoggerFactory.getLogger(Saml2SpInitiatedSsoServiceImpl.class);

    /**
     * Every dependency is held as a Provider and resolved with get() at the point of use, not in
     * the constructor.
     */
    private final Provider<FlowFederationSessionRepository> federationSessionRepository;
    private final Provider<Saml2IdpFederationLibrary> library;
    private final Provider<Saml2FlowIdpConfig> idpFlowConfig;
    private final Provider<Saml2SessionTerminationService> sessionTerminationService;
    private final Provider<Saml2AuthnRequestExtractor> authnRequestExtractor;
    private final Provider<AbsoluteExternalViewUriFactory> absoluteExternalViewUriFactory;
    private final Provider<Saml2SessionProvider> sessionProvider;

    @Inject
    public Saml2SpInitiatedSsoServiceImpl(Provider<FlowFederationSessionRepository> federationSessionRepository,
                                          Provider<Saml2IdpFederationLibrary> library,
                                          Provider<Saml2FlowIdpConfig> idpFlowConfig,
                                          Provider<Saml2SessionTerminationService> sessionTerminationService,
                                          Provider<Saml2AuthnRequestExtractor> authnRequestExtractor,
                                          Provider<AbsoluteExternalViewUriFactory> absoluteExternalViewUriFactory,
                                          Provider<Saml2SessionProvider> sessionProvider) {
        this.federationSessionRepository = federationSessionRepository;
        this.library = library;
        this.idpFlowConfig = idpFlowConfig;
        this.sessionTerminationService = sessionTerminationService;
        this.authnRequestExtractor = authnRequestExtractor;
        this.absoluteExternalViewUriFactory = absoluteExternalViewUriFactory;
        this.sessionProvider = sessionProvider;
    }

    @Override
    public Optional<URI> handleSpInitiatedSso() {
        LOG.info("Received SSO request from SP using Redirect or POST binding.");

        Optional<FlowFederationSession> federationSession =
                federationSessionRepository.get().getFederationSession();

        // An SLO flag still set when an SSO request arrives means an earlier logout never
        // finished, so the session cannot be reused for SSO.
        if (federationSession.isPresent() && federationSession.get().isSingleLogoutInProgress()) {
            LOG.warn(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE,
                    "Request received to SAML2 SSO but a SLO (single logout) " +
                            "has been started on this session before. This looks like a SLO process has been " +
                            "interrupted (e.g. a SAML SP failed to redirect the client back to us) " +
                            "the SAML IdP.");
            sessionProvider.get().invalidateSession(federationSession.get());
            // A configured custom logout URI takes precedence over the default UI logout URI, and
            // either one is made absolute before being returned.
            return Optional.of(absoluteExternalViewUriFactory.get().createAbsoluteUri(
                    idpFlowConfig.get().getCustomLogoutUri().orElse(Saml2CommonSpaUrls.UI_LOGOUT_URI.uri())
            ));
        }
        // Extraction runs after the SLO check, so an interrupted logout is still redirected even
        // when the request carries no usable SAMLRequest; in every other case a missing or invalid
        // one ends the request with a ViolationException.
        AuthnRequest authnReq =
                authnRequestExtractor.get().extractAuthnRequestFromCurrentRequest().orElseThrow(
                        () -> new ViolationException("No valid SAMLRequest parameter provided"));

        Optional<Saml2FederationSessionIndex> sessionIndex = federationSession.flatMap(FlowFederationSession::getSessionIndex);
        // The session index only exists inside a present session because of the flatMap, so
        // federationSession.get() below cannot be empty. An index absent from the library's static
        // IDPCache map means the local session no longer matches library state.
        if (sessionIndex.isPresent() && !IDPCache.idpSessionsByIndices.containsKey(sessionIndex.get().value())) {
            LOG.info(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE,
                    "Invalidating unknown FlowFederationSession (not in the cache)");
            sessionProvider.get().invalidateSession(federationSession.get());
        }

        // Boolean.TRUE.equals treats a null ForceAuthn (attribute not sent) as false.
        if (Boolean.TRUE.equals(authnReq.isForceAuthn())) {
            LOG.info(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE,
                    "AuthnRequest forces a new authentication using the ForceAuthn attribute.");
            if (federationSession.isPresent()) {
                sessionProvider.get().invalidateSession(federationSession.get());
            }
            // Session clearing runs whether or not a federation session existed, so ForceAuthn
            // always leads to a fresh authentication.
            sessionTerminationService.get().terminateSessionsUsingClear();
        }
        library.get().doSpInitiatedSsoFederate();
        LOG.info("SSO request finished.");
        return Optional.empty();
    }
}
