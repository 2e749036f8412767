/*
 * Builds and reads OpenID Connect authentication requests by wrapping the Nimbus
 * AuthenticationRequest. The builder constructor turns domain values into a Nimbus request in
 * buildRequest, then hands it to the package-private constructor, which passes it to the
 * superclass and keeps it for the OIDC-specific getters. The getters convert absent Nimbus values
 * into empty lists or Optionals. Nested immutable wrappers hold the claims request, each ID token
 * or UserInfo claim set, and each claim entry, so callers build claims without touching Nimbus
 * types.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.OAuth2Language;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.authentication.OpenIdConnectLoginHint;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.claims.ClaimRequirement;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeVerifier;
import com.google.common.collect.ImmutableList;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.nimbusds.openid.connect.sdk.Nonce;
import com.nimbusds.openid.connect.sdk.OIDCClaimsRequest;
import com.nimbusds.openid.connect.sdk.Prompt;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.claims.ClaimsSetRequest;

import lombok.Builder;
import lombok.Singular;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class OpenIdConnectAuthenticationRequest extends OAuth2AuthorizationRequest {
	
	private static final ELogger LOG = ELoggerFactory.getLogger(OpenIdConnectAuthenticationRequest.class);
	
	/**
	 * Same instance the superclass receives; kept here for the OIDC-only parameters such as nonce,
	 * prompt, ACR and claims.
	 */
	private final AuthenticationRequest request;

	OpenIdConnectAuthenticationRequest(final AuthenticationRequest request) {
		super(request);
		this.request = request;
	}

	@Builder
	public OpenIdConnectAuthenticationRequest(
		final URI authorizationEndpointURI,
		final OAuth2ResponseType responseType,
		final OAuth2ClientId clientId,
		final URI redirectUri,
		final List<OAuth2Scope> scopes,
		final Optional<State> state,
		final List<PromptValue> promptValues,
		final boolean includeLanguageParameter,
		final OAuth2Language displayLanguage,
		final int maxAuthenticationAge,
		final List<String> acrValuesClaim,
		final Optional<OpenIdConnectClaimsRequest> claimsRequest,
		final boolean includeNonce,
		final String nonce,
		@Singular final Map<String, List<String>> customParameters,
		final Optional<PkceCodeVerifier> codeVerifier) {

		// All validation and conversion happens in buildRequest before any instance exists, so a
		// rejected value from the Nimbus builder fails the construction.
		this(buildRequest(authorizationEndpointURI, responseType, clientId, redirectUri, scopes, state, promptValues, includeLanguageParameter, displayLanguage, maxAuthenticationAge, acrValuesClaim, claimsRequest, includeNonce, nonce, customParameters, codeVerifier));

	}

	private static AuthenticationRequest buildRequest(
		final URI authorizationEndpointURI,
		final OAuth2ResponseType responseType,
		final OAuth2ClientId clientId,
		final URI redirectUri,
		final List<OAuth2Scope> scopes,
		final Optional<State> state,
		final List<PromptValue> promptValues,
		final boolean includeLanguageParameter,
		final OAuth2Language displayLanguage,
		final int maxAuthenticationAge,
		final List<String> acrValuesClaim,
		final Optional<OpenIdConnectClaimsRequest> claimsRequest,
		final boolean includeNonce,
		final String nonce,
		final Map<String, List<String>> customParameters,
		final Optional<PkceCodeVerifier> codeVerifier) {
		// scopes, responseType and clientId must be non-null because they are dereferenced here;
		// each scope contributes only its name.
		final AuthenticationRequest.Builder builder =
				new AuthenticationRequest.Builder(new ResponseType(new ResponseType.Value(responseType.responseType())), new Scope(scopes.stream().map(OAuth2Scope::name).toArray(String[]::new)), new ClientID(clientId.id()), redirectUri);
		// Custom parameters go onto the builder before the standard fields; each list becomes a
		// multi-valued parameter, and an empty map adds nothing.
		customParameters.forEach((name, values) -> builder.customParameter(name, values.toArray(new String[0])));
		return builder
				.endpointURI(authorizationEndpointURI)
				.state(state.map(s -> new com.nimbusds.oauth2.sdk.id.State(s.getState())).orElse(null))
				.prompt(prompt(promptValues))
				.uiLocales(includeLanguageParameter ? languages(displayLanguage) : null)
				// -1 leaves max_age out of the request
				.maxAge(maxAuthenticationAge > 0 ? maxAuthenticationAge : -1)
				.acrValues(!acrValuesClaim.isEmpty() ? acrValuesClaim.stream().map(ACR::new).collect(Collectors.toList()) : null)
				.claims(claimsRequest.map(OpenIdConnectAuthenticationRequest::claims).orElse(null))
				.nonce(includeNonce ? Nonce.parse(nonce) : null)
				.codeChallenge(codeVerifier.map(PkceCodeVerifier::verifier).map(CodeVerifier::new).orElse(null), codeVerifier.isPresent() ? CodeChallengeMethod.S256 : null)
				.build();
	}

	/**
	 * Copies both claim sets into a fresh Nimbus request; an absent set is passed as null, so that
	 * part is left empty.
	 */
	private static OIDCClaimsRequest claims(final OpenIdConnectClaimsRequest claimsRequest) {
		OIDCClaimsRequest oidcClaimsRequest = new OIDCClaimsRequest();
		oidcClaimsRequest = oidcClaimsRequest.withIDTokenClaimsRequest(claimsSetRequest(claimsRequest.getIDTokenClaimsRequest()));
		oidcClaimsRequest = oidcClaimsRequest.withUserInfoClaimsRequest(claimsSetRequest(claimsRequest.getUserInfoClaimsRequest()));
		return oidcClaimsRequest;
	}

	private static ClaimsSetRequest claimsSetRequest(final OpenIdConnectClaimsRequest.OpenIdConnectClaimsSetRequest claimsSetRequest) {
		return claimsSetRequest.claimsSetRequest.orElse(null);
	}

	/**
	 * An empty list returns null so no prompt parameter is written. If Nimbus rejects the combined
	 * values, the failure is logged and null is returned, so the request is built without a prompt
	 * instead of failing.
	 */
	private static Prompt prompt(final List<PromptValue> promptValues) {
		if (promptValues.isEmpty()) {
			return null;
		}
		Prompt prompt = null;
		try {
			prompt = Prompt.parse(promptValues.stream().map(PromptValue::getParamValue).collect(Collectors.toList()));
		} catch (final ParseException e) {
			LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "invalid prompt value - omitting prompt", e);
		}
		return prompt;
	}

	/**
	 * Returns a single-element list with the parsed tag, or null after logging when the tag is
	 * invalid, so a bad language drops ui_locales rather than failing the request.
	 */
	private static List<LangTag> languages(final OAuth2Language displayLanguage) {
		List<LangTag> langTags;
		try {
			langTags = ImmutableList.of(LangTag.parse(displayLanguage.asLanguageTagString()));
		} catch (final LangTagException e) {
			LOG.warn(LogTypes.ILLEGAL_ARGUMENT, "invalid language tag - omitting language tag", e);
			langTags = null;
		}
		return langTags;
	}

	/**
	 * Removes the "openid" scope from the superclass list, so [openid, profile] yields [profile];
	 * other scopes keep their order.
	 */
	@Override
	public List<OAuth2Scope> getRequestedScopes() {
		return super.getRequestedScopes().stream().filter(
				scope -> (!"openid".equals(scope.name()))).
			collect(Collectors.toList());
	}

	public boolean hasRequestObject() {
		return request.getRequestObject() != null;
	}

	/**
	 * No ui_locales gives an empty list; otherwise each tag is turned back into a domain language
	 * through its string form.
	 */
	public List<OAuth2Language> getUiLocales() {
		return Optional.ofNullable(request.getUILocales()).map(
			langTags -> langTags.stream().map(langTag -> OAuth2Language.oAuth2Language(langTag.toString())).toList()).
			orElse(List.of());
	}
	
	public Optional<String> getNonce() {
		return Optional.ofNullable(request.getNonce()).map(Identifier::getValue);
	}

	public Optional<OpenIdConnectLoginHint> getLoginHint() {
		return Optional.ofNullable(request.getLoginHint()).map(OpenIdConnectLoginHint::new);
	}

	public List<OpenIdConnectAcrValue> getAcr() {
		if(request.getACRValues() == null || request.getACRValues().isEmpty()) return List.of();
		return request.getACRValues().stream()
				.map(Identifier::getValue)
				.map(OpenIdConnectAcrValue::of)
				.collect(Collectors.toList());
	}

	public List<String> getPrompts() {
		if(request.getPrompt() == null) return List.of();
		return request.getPrompt().toStringList();
	}
	
	/**
	 * Nimbus reports a missing max_age as a negative value, which the filter turns into an empty
	 * Optional; 0 gives Duration.ZERO and 300 gives five minutes.
	 */
	public Optional<Duration> getMaxAge() {
		return Optional.of(request.getMaxAge()).filter(maxAge -> maxAge >= 0).map(Duration::ofSeconds);
	}
	
	/**
	 * Returns the map Nimbus holds for the request, not a copy made here.
	 */
	public Map<String,List<String>> getCustomParameters() {
		return request.getCustomParameters();
	}

	/**
	 * Relies on the superclass response type; an absent type counts as not hybrid.
	 */
	public boolean isHybridFlowRequest() {
		return getResponseType().isPresent() && getResponseType().get().impliesHybridFlow();
	}

	/**
	 * Immutable view of the OIDC claims parameter; each with method returns a new wrapper around a
	 * new Nimbus request and leaves this one unchanged.
	 */
	public static final class OpenIdConnectClaimsRequest {

		private final OIDCClaimsRequest claimsRequest;

		private OpenIdConnectClaimsRequest(final OIDCClaimsRequest claimsRequest) {
			this.claimsRequest = claimsRequest;
		}

		public OpenIdConnectClaimsRequest() {
			this(new OIDCClaimsRequest());
		}

		/**
		 * An empty set request passes null, which clears any ID token claims set earlier.
		 */
		public OpenIdConnectClaimsRequest withIDTokenClaimsRequest(final OpenIdConnectClaimsSetRequest idToken) {
			return new OpenIdConnectClaimsRequest(this.claimsRequest.withIDTokenClaimsRequest(idToken.claimsSetRequest.orElse(null)));
		}

		public OpenIdConnectClaimsRequest withUserInfoClaimsRequest(final OpenIdConnectClaimsSetRequest userInfo) {
			return new OpenIdConnectClaimsRequest(this.claimsRequest.withUserInfoClaimsRequest(userInfo.claimsSetRequest.orElse(null)));
		}

		/**
		 * Wraps the Nimbus value in an Optional so a missing ID token section reads as empty
		 * instead of null.
		 */
		public OpenIdConnectClaimsSetRequest getIDTokenClaimsRequest() {
			return new OpenIdConnectClaimsSetRequest(Optional.ofNullable(this.claimsRequest.getIDTokenClaimsRequest()));
		}

		public OpenIdConnectClaimsSetRequest getUserInfoClaimsRequest() {
			return new OpenIdConnectClaimsSetRequest(Optional.ofNullable(this.claimsRequest.getUserInfoClaimsRequest()));
		}

		/**
		 * Holds one claims section, or nothing when the request has no such section.
		 */
		public static final class OpenIdConnectClaimsSetRequest {

			private final Optional<ClaimsSetRequest> claimsSetRequest;

			private OpenIdConnectClaimsSetRequest(final Optional<ClaimsSetRequest> claimsSetRequest) {
				this.claimsSetRequest = claimsSetRequest;
			}

			/**
			 * Always yields a present set, even for an empty entry list; the parameter is named
			 * for ID tokens but the set can be used for either section.
			 */
			public OpenIdConnectClaimsSetRequest(final List<Entry> idTokenClaims) {
				this.claimsSetRequest = Optional.of(new ClaimsSetRequest(idTokenClaims.stream().map(entry -> entry.entry).collect(Collectors.toList())));
			}

			/**
			 * Immutable claim entry; every with method returns a new Entry wrapping the changed
			 * Nimbus entry.
			 */
			public static final class Entry {

				private final ClaimsSetRequest.Entry entry;

				private Entry(final ClaimsSetRequest.Entry entry) {
					this.entry = entry;
				}

				public Entry(final String claimName) {
					this.entry = new ClaimsSetRequest.Entry(claimName);
				}

				public Entry withClaimRequirement(final ClaimRequirement requirement) {
					// Maps each domain requirement onto the Nimbus constant of the same name; the
					// switch has no default, so a new domain constant must be added here before
					// this compiles.
					return switch (requirement) {
						case ESSENTIAL -> new Entry(this.entry.withClaimRequirement(com.nimbusds.openid.connect.sdk.claims.ClaimRequirement.ESSENTIAL));
						case VOLUNTARY -> new Entry(this.entry.withClaimRequirement(com.nimbusds.openid.connect.sdk.claims.ClaimRequirement.VOLUNTARY));
					};
				}

				public Entry withValue(final Object value) {
					return new Entry(this.entry.withValue(value));
				}

				/**
				 * Sets the list of acceptable values for the claim, as opposed to withValue, which
				 * sets a single required value.
				 */
				public Entry withValues(final List<?> values) {
					return new Entry(this.entry.withValues(values));
				}
			}
		}

	}
}
