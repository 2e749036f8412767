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
import com.sun.identity.saml2.common.SAML2Exception;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Binds the SAML library's static calls to the current request and response. Checked library
 * exceptions are rethrown as FailureException with the library message included.
 */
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
			return AssertionDataImpl.fromResponseMap(
					SPACSUtils.processResponseForFedlet(request.get(), response.get()));
		} catch (SAML2Exception | IOException | SessionException | ServletException e) {
			throw new FailureException("Error processing assertion from IdP: " + e.getMessage(), e);
		}
	}

	@Override
	public Saml2AuthnRequestId generateNewSpInitiatedSsoRequestId() {
		return Saml2AuthnRequestId.parseAuthnRequestId(SAML2SDKUtils.generateID());
	}

	@Override
	public void initiateAuthnRequest(final Saml2SpEntityId spEntityId, final Saml2IdpEntityId idpEntityId,
			final String realmName, final Saml2AuthnRequestId requestId, final Saml2Binding binding) {
		try {
			// The binding is passed to the library as the single value of the "reqBinding"
			// parameter.
			SPSSOFederate.initiateAuthnRequest(request.get(), response.get(), spEntityId.value(), idpEntityId.value(),
					realmName, Map.of("reqBinding", List.of(binding.value())), requestId.value());
		} catch (SAML2Exception e) {
			throw new FailureException(e);
		}
	}

	@Override
	public LogoutRequestDataContainer validateIdpInitiatedSloRequest() {
		final Optional<Saml2RelayState> relayState = request.get().relayStateParameter();
		final Optional<Saml2RequestParameter> samlRequest = request.get().samlRequest();

		// A missing SAMLRequest, or one the library rejects, is a ViolationException. Library
		// errors while validating become FailureException instead.
		if (samlRequest.isEmpty()) {
			throw new ViolationException("No SAMLRequest parameter found in IdP-Initiated SLO request");
		}

		try {
			// An absent relay state is passed to the library as null.
			return SPSingleLogout.validateLogoutRequest(request.get(), samlRequest.get().value(),
					relayState.map(Saml2RelayState::value).orElse(null)).orElseThrow(
					() -> new ViolationException("Invalid SAMLRequest"));
		} catch (final SAML2Exception | SessionException e) {
			throw new FailureException(
					"Error while processing Single-Logout Request from IdP: " + e.getMessage(), e);
		}
	}

	@Override
	public void continueIdpInitiatedSlo(final LogoutRequestDataContainer logoutData) {
		try {
			SPSingleLogout.handleLogoutRequest(request.get(), response.get(), logoutData);
		} catch (final SAML2Exception e) {
			throw new FailureException("IdP-initiated SLO: Error while processing Single-Logout continuation request "
					+ e.getMessage(), e);
		}
	}

	@Override
	public boolean initiateLogoutRequest(final Saml2SpMetaAlias metaAlias, final Saml2IdpEntityId idpEntityId,
			final URI relayStateUri) {
		try {
			// The library picks the binding from the SP meta alias and IdP for the "SPRole" role.
			// The same value goes into the parameter map and the call.
			final String binding = LogoutUtil.getSLOBindingInfo(request.get(), metaAlias.value(),
					"SPRole", idpEntityId.value());
			final Map<String, String> paramsMap = new HashMap<>();
			paramsMap.put("spMetaAlias", metaAlias.value());
			paramsMap.put("role", "SPRole");
			paramsMap.put("binding", binding);
			paramsMap.put("RelayState", relayStateUri.toASCIIString());

			SPSingleLogout.initiateLogoutRequest(request.get(), response.get(), binding, paramsMap);

			// True when the library has already written the response itself.
			return response.get().isHandledBySaml2Library();
		} catch (final SAML2Exception e) {
			throw new FailureException("Error while initiating SLO request in library: " + e.getMessage(), e);
		}
	}

	@Override
	public Optional<URI> relayStateUriFromLogoutResponse() {
		final Optional<Saml2RelayState> rawRelayState = request.get().relayStateParameter();

		// The cache is keyed by the relay state's string form. remove consumes the entry, so a
		// second lookup with the same value falls back to the raw relay state. A missing entry
		// comes back as null and becomes an empty Optional.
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
		// A missing SAMLResponse is a ViolationException, raised before the library is called.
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
