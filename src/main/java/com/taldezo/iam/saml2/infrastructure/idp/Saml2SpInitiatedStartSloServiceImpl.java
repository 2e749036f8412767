/*
 * Starts an SP-initiated SAML single logout and returns where to redirect the browser. It flags
 * the federation session, creating one if none exists, as having an SP-initiated logout in
 * progress. It then captures the incoming logout request's method, URI, query and SAML parameters,
 * and stores them with the session in the SLO cache under a generated id. The returned absolute
 * URI points to the logout view, whose Location parameter leads back to the SLO resume endpoint
 * carrying that id.
 */
package com.taldezo.iam.saml2.infrastructure.idp;

import com.taldezo.iam.common.infrastructure.factory.uri.AbsoluteExternalViewUriFactory;
import com.taldezo.iam.core.domain.model.http.HttpRequestMethod;
import com.taldezo.iam.saml2.application.service.idp.Saml2SpInitiatedStartSloService;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestParameter;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloAttributes;
import com.taldezo.iam.saml2.domain.model.idp.logout.Saml2SpInitiatedSloId;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSession;
import com.taldezo.iam.saml2.domain.model.session.FlowFederationSessionRepository;
import com.taldezo.iam.saml2.infrastructure.idp.logout.Saml2SpInitiatedSloCache;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Request;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Optional;

import org.apache.commons.lang3.Validate;

public final class Saml2SpInitiatedStartSloServiceImpl implements Saml2SpInitiatedStartSloService {

    private final Provider<Saml2Request> request;
    private final Provider<FlowFederationSessionRepository> federationSessionRepository;
    private final Provider<Saml2SpInitiatedSloCache> spInitiatedSloCache;
    /**
     * Relative URI of the logout view; redirectUri makes it absolute through
     * externalViewUriFactory.
     */
    private final Provider<URI> spInitiatedLogoutUri;
    private final Provider<AbsoluteExternalViewUriFactory> externalViewUriFactory;

    @Inject
    Saml2SpInitiatedStartSloServiceImpl(Provider<Saml2Request> request,
                                        Provider<FlowFederationSessionRepository> federationSessionRepository,
                                        Provider<Saml2SpInitiatedSloCache> spInitiatedSloCache,
                                        Provider<URI> spInitiatedLogoutUri,
                                        Provider<AbsoluteExternalViewUriFactory> externalViewUriFactory) {
        this.request = request;
        this.federationSessionRepository = federationSessionRepository;
        this.spInitiatedSloCache = spInitiatedSloCache;
        this.spInitiatedLogoutUri = spInitiatedLogoutUri;
        this.externalViewUriFactory = externalViewUriFactory;
    }

    @Override
    public URI startSpInitiatedSlo() {
        // Order matters: the session must exist before the cache can save the attributes against
        // it, and the id the cache returns is what the resume URL later uses.
        FlowFederationSession session = initializeFederationSessionForSpInitiatedSlo();
        Saml2SpInitiatedSloAttributes sloAttributes = buildSloAttributes(extractLogoutRequest());
        Saml2SpInitiatedSloId sloId = spInitiatedSloCache.get().save(session, sloAttributes);
        return redirectUri(sloId);
    }

    private FlowFederationSession initializeFederationSessionForSpInitiatedSlo() {
        // An existing federation session is reused; only when none is present is a new one
        // created. Either way it is flagged and returned.
        return federationSessionRepository.get()
                .getFederationSession()
                .orElseGet(() -> federationSessionRepository.get().createNewFederationSession())
                .setSpInitiatedSingleLogoutInProgressOnIdp();
    }

    private Saml2RequestParameter extractLogoutRequest() {
        // Validate.isTrue throws IllegalArgumentException with the given message when the
        // condition fails. A request carrying both SAMLRequest and SAMLResponse is rejected by the
        // first check.
        Validate.isTrue(request.get().samlResponse().isEmpty(), "Unexpected SAMLResponse parameter in SP-initiated SLO");
        Validate.isTrue(request.get().samlRequest().isPresent(), "Parameter SAMLRequest is mandatory for SP-initiated SLO");
        return request.get().samlRequest().get();
    }

    private Saml2SpInitiatedSloAttributes buildSloAttributes(Saml2RequestParameter logoutRequest) {
        Saml2Request saml2Request = request.get();
        // A POST without a query string yields an empty query Optional. Signature fields default
        // to empty and are filled in only for the redirect binding below.
        Saml2SpInitiatedSloAttributes.Saml2SpInitiatedSloAttributesBuilder attributesBuilder = Saml2SpInitiatedSloAttributes.builder()
                .httpMethod(HttpRequestMethod.valueOf(saml2Request.getMethod()))
                .requestUri(saml2Request.getRequestURI())
                .queryString(Optional.ofNullable(saml2Request.getQueryString()))
                .samlSloRequest(logoutRequest)
                .relayState(saml2Request.relayStateParameter())
                .signatureAlgorithm(Optional.empty())
                .signature(Optional.empty());
        // In the HTTP-Redirect binding the signature and its algorithm travel as separate request
        // parameters, so they are captured here. For POST they stay empty.
        if (isRedirectBinding(saml2Request)) {
            attributesBuilder.signatureAlgorithm(saml2Request.signatureAlgorithmParameter()).signature(saml2Request.signatureParameter());
        }
        return attributesBuilder.build();
    }

    private boolean isRedirectBinding(Saml2Request saml2Request) {
        // Case-sensitive comparison with "GET"; any other method counts as non-redirect.
        return HttpMethod.GET.equals(saml2Request.getMethod());
    }

    private URI redirectUri(Saml2SpInitiatedSloId id) {
        // The result has the form <absolute logout view>?Location=<absolute
        // .../saml2/idp/slo/resume?id=X>&skipDisclaimer=true.
        return UriBuilder.fromUri(externalViewUriFactory.get().createAbsoluteUri(spInitiatedLogoutUri.get()))
                .queryParam("Location", locationParameter(id))
                .queryParam("skipDisclaimer", true)
                .build();
    }

    private String locationParameter(Saml2SpInitiatedSloId id) {
        // Rendered to an ASCII string so the nested resume URL can be passed as a single query
        // parameter value.
        return UriBuilder.fromUri(externalViewUriFactory.get().createAbsoluteUri(Saml2IdpJerseyUrls.SLO_RESUME_URI.uri()))
                .queryParam("id", id.value())
                .build()
                .toASCIIString();
    }
}
