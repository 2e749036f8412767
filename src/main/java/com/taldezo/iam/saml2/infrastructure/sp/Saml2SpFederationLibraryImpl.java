/*
 * Adapts the federation library's static SAML2 utilities to the SP use cases: consuming IdP
 * responses, starting AuthnRequests, and both directions of single logout. The Saml2Request and
 * Saml2Response providers supply the current HTTP request and response, which the library reads
 * and writes directly. IdP-initiated logout takes two calls. validateIdpInitiatedSloRequest
 * decodes and checks the request into a data container, and continueIdpInitiatedSlo later uses
 * that container to answer the IdP. Checked library exceptions are wrapped in FailureException,
 * while missing or invalid SAML parameters raise ViolationException.
 */
package com.taldezo.iam.saml2.infrastructure.sp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.saml2.domain.model.Saml2Binding;
import com.taldezo.iam.saml2.domain.model.Saml2RelayState;
import com.taldezo.iam.saml2.domain.model.idp.Saml2IdpEntityId;
import com.taldezo.iam.saml2.domain.model.idp.Saml2RequestParameter;
import com.taldezo.iam.saml2.domain.model.idp.Saml2ResponseParameter;
import com.taldezo.iam.saml2.domain.model.sp.Saml2AuthnRequestId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpEntityId;
import com.taldezo.iam.saml2.domain.model.sp.Saml2SpMetaAlias;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Request;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Response;
import com.taldezo.iam.saml2.infrastructure.service.sp.Saml2SpFederationLibrary;
import com.sun.identity.plugin.session.SessionException;
import com.sun.identity.saml2.common.SAML2Constants;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.meta.SAML2MetaManager;
import com.sun.identity.saml2.meta.SAML2MetaUtils;
import com.sun.identity.saml2.protocol.LogoutRequest;
import com.sun.identity.saml2.protocol.LogoutResponse;
import com.sun.identity.saml2.protocol.ProtocolFactory;
import com.sun.identity.shared.xml.XMLUtils;
import com.taldezo.iam.saml2.infrastructure.plugin.Saml2EventLoggerImpl;
import com.taldezo.iam.saml2.infrastructure.plugin.Saml2ServiceProviderAdapter;
import com.sun.identity.saml2.common.SAML2SDKUtils;
import com.taldezo.iam.openfedlib.saml2.profile.LogoutRequestDataContainer;
import com.sun.identity.saml2.profile.LogoutUtil;
import com.sun.identity.saml2.profile.SPACSUtils;
import com.sun.identity.saml2.profile.CacheObject;
import com.sun.identity.saml2.profile.SPCache;
import com.sun.identity.saml2.profile.SPSSOFederate;
import com.sun.identity.saml2.profile.SPSingleLogout;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.ServletException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class Saml2SpFederationLibraryImpl implements Saml2SpFederationLibrary {

	private final Provider<Saml2Request> request;

	private final Provider<Saml2Response> response;

	@Inject
	Saml2SpFederationLibraryImpl(final Provider<Saml2Request> request, final Provider<Saml2Response> response) {
		this.request = request;
		this.response = response;
	}

	@Override
	public AssertionData processAssertionFromSamlResponse() {
		try {
			// The response's library writer is passed so the library can write its own output, for
			// example an artifact resolution or error page, to the same response.
			return AssertionDataImpl.fromResponseMap(
					SPACSUtils.processResponseForFedlet(request.get(), response.get(), response.get().libraryWriter()));
		} catch (SAML2Exception | IOException | SessionException | ServletException e) {
			throw new FailureException("Error processing assertion from IdP: " + e.getMessage(), e);
		}
	}

	@Override
	public Saml2AuthnRequestId generateNewSpInitiatedSsoRequestId() {
		// The library generates the ID, and parseAuthnRequestId wraps it in the domain type used
		// to correlate the later response.
		return Saml2AuthnRequestId.parseAuthnRequestId(SAML2SDKUtils.generateID());
	}

	@Override
	public void initiateAuthnRequest(final Saml2SpEntityId spEntityId, final Saml2IdpEntityId idpEntityId,
			final String realmName, final Saml2AuthnRequestId requestId, final Saml2Binding binding) {
		try {
			// The binding is passed to the library as the single value of the "reqBinding"
			// parameter. The library takes the SP's meta alias, and the request ID is set on the
			// AuthnRequest by the SP adapter.
			request.get().setAttribute(Saml2ServiceProviderAdapter.AUTHN_REQUEST_ID_ATTRIBUTE, requestId.value());
			// The SP's meta alias is read from its SSO configuration in the given realm; the
			// library uses it to find the SP's metadata.
			SPSSOFederate.initiateAuthnRequest(request.get(), response.get(),
					SAML2Utils.getSAML2MetaManager().getSPSSOConfig(realmName, spEntityId.value()).getMetaAlias(),
					idpEntityId.value(), Map.of("reqBinding", List.of(binding.value())), new Saml2EventLoggerImpl());
		} catch (SAML2Exception e) {
			throw new FailureException(e);
		}
	}

	@Override
	public LogoutRequestDataContainer validateIdpInitiatedSloRequest() {
		final Optional<Saml2RelayState> relayState = request.get().relayStateParameter();
		final Optional<Saml2RequestParameter> samlRequest = request.get().samlRequest();

		// Checked before the try block, so a missing parameter is reported as a client violation
		// rather than a processing failure.
		if (samlRequest.isEmpty()) {
			throw new ViolationException("No SAMLRequest parameter found in IdP-Initiated SLO request");
		}

		try {
			// An absent RelayState is passed as null. An empty result, meaning an undecodable
			// request or a bad signature, becomes ViolationException.
			return validateLogoutRequest(samlRequest.get().value(), relayState.map(Saml2RelayState::value).orElse(null))
					.orElseThrow(() -> new ViolationException("Invalid SAMLRequest"));
		} catch (final SAML2Exception | SessionException e) {
			throw new FailureException(
					"Error while processing Single-Logout Request from IdP: " + e.getMessage(), e);
		}
	}

	/**
	 * Decodes the LogoutRequest of the IdP and checks its signature where the SP wants signed
	 * logout requests. Empty when the request cannot be read or its signature is invalid.
	 */
	private Optional<LogoutRequestDataContainer> validateLogoutRequest(final String samlRequest, final String relayState)
			throws SAML2Exception, SessionException {
		// Any method other than POST, such as GET, is treated as the HTTP-Redirect binding.
		final String binding = "POST".equals(request.get().getMethod()) ? SAML2Constants.HTTP_POST
				: SAML2Constants.HTTP_REDIRECT;
		// Realm and SP entity ID are both derived from the meta alias in the request path, so the
		// SLO endpoint URI must contain the SP's meta alias.
		final String metaAlias = SAML2MetaUtils.getMetaAliasByUri(request.get().getRequestURI());
		final String realm = SAML2MetaUtils.getRealmByMetaAlias(metaAlias);
		final SAML2MetaManager metaManager = SAML2Utils.getSAML2MetaManager();
		final String spEntityID = metaManager.getEntityByMetaAlias(metaAlias);
		// POST carries plain base64, and the MIME decoder tolerates line breaks in it; Redirect
		// carries deflated, base64-encoded XML, which the library decodes.
		final String decodedRequest = SAML2Constants.HTTP_POST.equals(binding)
				? new String(Base64.getMimeDecoder().decode(samlRequest), StandardCharsets.UTF_8)
				: SAML2Utils.decodeFromRedirect(samlRequest);
		// A request that cannot be decoded yields empty instead of an exception.
		if (decodedRequest == null) {
			return Optional.empty();
		}
		final LogoutRequest logoutReq = ProtocolFactory.getInstance().createLogoutRequest(decodedRequest);
		final String idpEntityID = logoutReq.getIssuer().getValue();
		// The signature is checked only when the SP's metadata requires signed logout requests.
		// POST verifies the signature inside the XML, while Redirect verifies the signature
		// carried in the query string.
		if (SAML2Utils.getWantLogoutRequestSigned(realm, spEntityID, SAML2Constants.SP_ROLE)
				&& !(SAML2Constants.HTTP_POST.equals(binding)
						? LogoutUtil.verifySLORequest(logoutReq, realm, idpEntityID, spEntityID, SAML2Constants.SP_ROLE)
						: SAML2Utils.verifyQueryString(request.get().getQueryString(), realm, SAML2Constants.SP_ROLE, idpEntityID))) {
			return Optional.empty();
		}
		// Within the IdP's SingleLogoutService for this binding, ResponseLocation is preferred and
		// Location is used when ResponseLocation is null or empty.
		final List<?> sloServices = metaManager.getIDPSSODescriptor(realm, idpEntityID).getSingleLogoutService();
		final String responseLocation = LogoutUtil.getSLOResponseServiceLocation(sloServices, binding);
		final String location = responseLocation == null || responseLocation.isEmpty()
				? LogoutUtil.getSLOServiceLocation(sloServices, binding) : responseLocation;
		// The container holds everything continueIdpInitiatedSlo needs, so the answer to the IdP
		// can be sent in a later step.
		return Optional.of(new LogoutRequestDataContainer(logoutReq, spEntityID, realm, location, idpEntityID, binding,
				relayState));
	}

	@Override
	public void continueIdpInitiatedSlo(final LogoutRequestDataContainer logoutData) {
		try {
			// The session was already terminated; the library answers the IdP with a LogoutResponse.
			final LogoutResponse logoutResponse = SPSingleLogout.processLogoutRequest(logoutData.getLogoutReq(),
					logoutData.getSpEntityID(), logoutData.getRealm(), request.get(), response.get(), false,
					logoutData.getBinding(), true);
			// The location is XML-escaped because it becomes the Destination attribute of the
			// LogoutResponse.
			logoutResponse.setDestination(XMLUtils.escapeSpecialCharacters(logoutData.getLocation()));
			// The response is sent to the same location set as its Destination, using the binding
			// and relay state captured during validation.
			LogoutUtil.sendSLOResponse(response.get(), request.get(), logoutResponse, logoutData.getLocation(),
					logoutData.getRelayState(), logoutData.getRealm(), logoutData.getSpEntityID(), SAML2Constants.SP_ROLE,
					logoutData.getIdpEntityID(), logoutData.getBinding());
		} catch (final SAML2Exception e) {
			throw new FailureException("IdP-initiated SLO: Error while processing Single-Logout continuation request "
					+ e.getMessage(), e);
		}
	}

	@Override
	public boolean initiateLogoutRequest(final Saml2SpMetaAlias metaAlias, final Saml2IdpEntityId idpEntityId,
			final URI relayStateUri) {
		try {
			// The library picks the SLO binding from the metadata for this SP meta alias and IdP.
			final String binding = LogoutUtil.getSLOBindingInfo(request.get(), metaAlias.value(),
					"SPRole", idpEntityId.value());
			// The keys are the parameter names the library reads; the relay state is the ASCII
			// form of the URI, with non-ASCII characters percent-encoded.
			final Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("spMetaAlias", metaAlias.value());
			paramsMap.put("role", "SPRole");
			paramsMap.put("binding", binding);
			paramsMap.put("RelayState", relayStateUri.toASCIIString());

			SPSingleLogout.initiateLogoutRequest(request.get(), response.get(), response.get().libraryWriter(), binding,
					paramsMap, new Saml2EventLoggerImpl());

			// The result is read from the response wrapper after the library call, so it reflects
			// whether the library took over this response.
			return response.get().isHandledBySaml2Library();
		} catch (final SAML2Exception e) {
			throw new FailureException("Error while initiating SLO request in library: " + e.getMessage(), e);
		}
	}

	@Override
	public Optional<URI> relayStateUriFromLogoutResponse() {
		final Optional<Saml2RelayState> rawRelayState = request.get().relayStateParameter();

		// remove makes each cached relay state usable once; a second response with the same key
		// finds nothing and falls back to the raw value.
		final Optional<Saml2RelayState> relayStateFromCache = rawRelayState
				.map(Saml2RelayState::toString)
				.map(key -> (CacheObject) SPCache.relayStateHash.remove(key)).map(cached -> (String) cached.getObject())
				.map(Saml2RelayState::relayState);

		if (relayStateFromCache.isPresent()) {
			// relay state was found in the library's cache: use the cached one
			return relayStateFromCache.flatMap(Saml2RelayState::toUri);
		} else {
			// not found in the cache: fall back to the raw relay state
			return rawRelayState.flatMap(Saml2RelayState::toUri);
		}
	}

	@Override
	public void processSpInitiatedLogoutResponse(final URI relayStateUri) {
		final Optional<Saml2ResponseParameter> samlResponse = request.get().samlResponse();
		// A missing SAMLResponse is a client violation and is raised before any library call.
		if (samlResponse.isEmpty()) {
			throw new ViolationException("No SAMLResponse parameter found in SP-Initiated SLO responder request");
		}

		try {
			SPSingleLogout
					.processLogoutResponse(request.get(), response.get(), samlResponse.get().value(),
							relayStateUri.toASCIIString());
		} catch (final SAML2Exception | SessionException e) {
			throw new FailureException(
					"Error while processing SLO response in library: " + e.getMessage(), e);
		}
	}
}
