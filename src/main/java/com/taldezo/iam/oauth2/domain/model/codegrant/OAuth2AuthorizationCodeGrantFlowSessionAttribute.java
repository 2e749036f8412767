/*
 * Turns the stored request data of an OAuth2 or OpenID Connect authorization-code flow into a
 * nested key-value map for the session, and turns it back. mapify writes four top-level entries
 * and passes the request to mapifyRequestAttributes, which builds the base OAuth2 entries and then
 * adds OIDC entries. The PKCE challenge and the response type each become their own nested map.
 * demapify reverses every step with the same key constants, so the writing and reading sides must
 * change together. The reader uses getOptional for every key that the writer may leave out.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.session.MultiFlowScopedFlowAttribute;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.authentication.OpenIdConnectLoginHint;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeChallenge;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Stores all relevant parameters the client sent in the authorization request in the authentication session object.
 */
public record OAuth2AuthorizationCodeGrantFlowSessionAttribute(AuthorizationServerId authorizationServerId, OAuth2OidcAuthorizationRequestAttributes request,
															   List<OAuth2Scope> scopes,
															   boolean forwardedPromptNone) implements MultiFlowScopedFlowAttribute<OAuth2AuthorizationCodeGrantFlowSessionAttribute> {

	/**
	 * These strings are the keys of persisted session data. Renaming one means existing stored
	 * sessions can no longer be read.
	 */
	private static final String AS_ID_KEY = "as_id";
	/**
	 * CLIENT_ID_KEY is written inside the nested request map, while the next two keys name
	 * top-level entries that sit beside AS_ID_KEY and PROMPT_NONE_KEY.
	 */
	private static final String CLIENT_ID_KEY = "client_id";
	private static final String REQUEST_ATTRIBUTES_KEY = "request";
	private static final String SCOPES_KEY = "scopes";

	/**
	 * These are keys of the nested request map written by mapifyOAuth2RequestAttributes; on read,
	 * the IS_OIDC_KEY flag decides whether the OIDC keys further down are looked at.
	 */
	private static final String IS_OIDC_KEY = "isOidc";
	private static final String REQUESTED_REDIRECT_URI_KEY = "uri";
	private static final String EFFECTIVE_REDIRECT_URI_KEY = "effective_uri";
	private static final String STATE_KEY = "state";
	/**
	 * PKCE_CODE_CHALLENGE_KEY holds a nested map whose two entries use the keys on the next two
	 * lines.
	 */
	private static final String PKCE_CODE_CHALLENGE_KEY = "pkce";
	private static final String CHALLENGE_KEY = "challenge";
	private static final String CHALLENGE_METHOD_KEY = "method";
	/**
	 * Also used as a key inside the nested response-type map. It lives in a separate map, so the
	 * two entries do not clash.
	 */
	private static final String RESPONSE_TYPE_KEY = "response_type";
	private static final String REQUESTED_SCOPES_KEY = "requested_scopes";
	private static final String RESPONSE_MODE_KEY = "response_mode";

	/**
	 * These keys are written only for OIDC requests, and only when the value is present or the
	 * list is non-empty.
	 */
	private static final String ACR_KEY = "acr";
	private static final String NONCE_KEY = "nonce";
	private static final String PROMPT_KEY = "prompt";
	private static final String LOGIN_HINT_KEY = "login_hint";
	/**
	 * max_age is stored as whole seconds via Duration::getSeconds, so any fraction is dropped:
	 * 90.5 seconds is stored as 90 and read back as 90 seconds.
	 */
	private static final String MAX_AGE_KEY = "max_age";

	/**
	 * These are the keys of the nested response-type map, which holds four boolean flags plus the
	 * raw string under RESPONSE_TYPE_KEY.
	 */
	private static final String CODE_FLOW_KEY = "code_flow";
	private static final String HYBRID_FLOW_KEY = "hybrid_flow";
	private static final String ID_TOKEN_KEY = "id_token";
	private static final String ACCESS_TOKEN_KEY = "token";

	/**
	 * This is the top-level key for forwardedPromptNone, read back with getBoolean in demapify.
	 */
	private static final String PROMPT_NONE_KEY = "prompt_none";

	/**
	 * Creates the attribute without a forwarded {@code prompt=none}.
	 */
	public OAuth2AuthorizationCodeGrantFlowSessionAttribute(AuthorizationServerId authorizationServerId, OAuth2OidcAuthorizationRequestAttributes request,
															List<OAuth2Scope> scopes) {
		this(authorizationServerId, request, scopes, false);
	}

	/**
	 * The newer attribute replaces the stored one completely. No fields are combined.
	 */
	@Override
	public OAuth2AuthorizationCodeGrantFlowSessionAttribute mergeWith(OAuth2AuthorizationCodeGrantFlowSessionAttribute newAttribute) {
		return newAttribute;
	}

	/**
	 * Scopes are stored as a list of names through convertToScopeNamesList, and demapify rebuilds
	 * them with convertToScopeList. The server id is stored as its id string.
	 */
	public MapifiedValues mapify() {
		return MapifiedValuesBuilder.mapifiedValues()
									.put(AS_ID_KEY, this.authorizationServerId.id())
									.put(REQUEST_ATTRIBUTES_KEY, mapifyRequestAttributes(this.request))
									.put(SCOPES_KEY, OAuth2Scope.convertToScopeNamesList(this.scopes))
									.put(PROMPT_NONE_KEY, this.forwardedPromptNone)
									.build();
	}

	/**
	 * This is the inverse of mapify, reading the same four top-level keys and handing the nested
	 * request map to demapifyRequestAttributes.
	 */
	public static OAuth2AuthorizationCodeGrantFlowSessionAttribute demapify(MapifiedValues values) {
		return new OAuth2AuthorizationCodeGrantFlowSessionAttribute(AuthorizationServerId.authorizationServerId((String) values.get(AS_ID_KEY)),
																	demapifyRequestAttributes(values.getValues(REQUEST_ATTRIBUTES_KEY)),
																	OAuth2Scope.convertToScopeList(values.getList(SCOPES_KEY)),
																	values.getBoolean(PROMPT_NONE_KEY));
	}

	/**
	 * OIDC fields are written only for OIDC request instances. Empty lists and absent optionals
	 * are left out, so the reading side must accept missing keys.
	 */
	private MapifiedValues mapifyRequestAttributes(OAuth2OidcAuthorizationRequestAttributes request) {
		// The OIDC entries go into the same builder as the base fields, so they share one flat
		// request map instead of a further nested level.
		MapifiedValuesBuilder values = mapifyOAuth2RequestAttributes(request);
		if (request instanceof OpenIdConnectAuthenticationRequestAttributes oidcRequest) {
			values.putIfNotEmpty(ACR_KEY, oidcRequest.acrValues().stream().map(OpenIdConnectAcrValue::name).toList())
					.putIfPresent(NONCE_KEY, oidcRequest.nonce())
					.putIfNotEmpty(PROMPT_KEY, oidcRequest.prompt().stream().map(PromptValue::getParamValue).toList())
					.putIfPresent(LOGIN_HINT_KEY, oidcRequest.loginHint().map(OpenIdConnectLoginHint::getLoginHint))
					.putIfPresent(MAX_AGE_KEY, oidcRequest.maxAge().map(Duration::getSeconds));
		}
		return values.build();
	}

	/**
	 * This returns the builder without building it, so mapifyRequestAttributes can still append
	 * OIDC keys. Redirect URIs are stored with toASCIIString and parsed back with URI.create. The
	 * requested URI is optional, but the effective URI is always written.
	 */
	private MapifiedValuesBuilder mapifyOAuth2RequestAttributes(OAuth2OidcAuthorizationRequestAttributes request) {
		return MapifiedValuesBuilder.mapifiedValues()
									.put(IS_OIDC_KEY, request.isOpenIdConnect())
									.put(CLIENT_ID_KEY, request.clientId().id())
									.putIfPresent(REQUESTED_REDIRECT_URI_KEY, request.requestedRedirectUri().map(URI::toASCIIString))
									.put(EFFECTIVE_REDIRECT_URI_KEY, request.effectiveRedirectUri().toASCIIString())
									.putIfPresent(STATE_KEY, request.state().map(State::getState))
									.putIfPresent(PKCE_CODE_CHALLENGE_KEY, request.pkceChallenge().map(OAuth2AuthorizationCodeGrantFlowSessionAttribute::mapifyPkceCodeChallenge))
									.put(RESPONSE_TYPE_KEY, mapifyOAuth2ResponseType(request.responseType()))
									.putIfNotEmpty(REQUESTED_SCOPES_KEY, request.requestedScopes().stream().map(OAuth2Scope::name).toList())
									.put(RESPONSE_MODE_KEY, request.responseMode().name());

	}

	/**
	 * The plain OAuth2 attributes are always built first. For OIDC requests they are then wrapped,
	 * so both shapes share the same base fields.
	 */
	private static OAuth2OidcAuthorizationRequestAttributes demapifyRequestAttributes(MapifiedValues values) {
		OAuth2ClientId clientId = OAuth2ClientId.oAuth2ClientId((String) values.get(CLIENT_ID_KEY));
		// Only the requested redirect URI is read as optional, because the writer always puts the
		// effective URI.
		Optional<URI> redirectUri = values.<String>getOptional(REQUESTED_REDIRECT_URI_KEY).map(URI::create);
		URI effectiveRedirectUri = URI.create((String) values.get(EFFECTIVE_REDIRECT_URI_KEY));
		Optional<State> state = values.<String>getOptional(STATE_KEY).map(State::state);
		Optional<PkceCodeChallenge> pkceCodeChallenge = values.demapifyOptional(PKCE_CODE_CHALLENGE_KEY, OAuth2AuthorizationCodeGrantFlowSessionAttribute::demapifyPkceCodeChallenge);
		OAuth2ResponseType responseType = values.demapifyValue(RESPONSE_TYPE_KEY, OAuth2AuthorizationCodeGrantFlowSessionAttribute::demapifyOAuth2ResponseType);
		// OAuth2Scope.of rebuilds each scope from the name that the writer took with
		// OAuth2Scope::name.
		List<OAuth2Scope> requestedScopes = values.<String>getList(REQUESTED_SCOPES_KEY).stream().map(OAuth2Scope::of).collect(Collectors.toList());
		// Stored by enum constant name. Renaming a constant makes valueOf throw when older session
		// data is read.
		OAuth2ResponseMode responseMode = OAuth2ResponseMode.valueOf((String) values.get(RESPONSE_MODE_KEY));
		// The base attributes are built even for OIDC requests, because the OIDC attributes wrap
		// this object.
		OAuth2AuthorizationRequestAttributes oauth2Attributes =
				new OAuth2AuthorizationRequestAttributes(clientId, redirectUri, effectiveRedirectUri, state, pkceCodeChallenge, responseType,
															requestedScopes, responseMode);
		// When the flag is false, any OIDC keys that happen to be present are ignored.
		if (!values.getBoolean(IS_OIDC_KEY)) {
			return oauth2Attributes;
		}
		// The acr list is read untyped, so each element is cast to String before
		// OpenIdConnectAcrValue.of. The other lists use a typed getList call.
		List<OpenIdConnectAcrValue> acrValues = values.getList(ACR_KEY).stream().map(String.class::cast).map(OpenIdConnectAcrValue::of).toList();
		Optional<String> nonce = values.getOptional(NONCE_KEY);
		// Each prompt value is parsed back with PromptValue.fromString from the parameter string
		// written by getParamValue.
		List<PromptValue> prompt = values.<String>getList(PROMPT_KEY).stream().map(PromptValue::fromString).toList();
		Optional<OpenIdConnectLoginHint> loginHint = values.<String>getOptional(LOGIN_HINT_KEY).map(OpenIdConnectLoginHint::new);
		// The value is read as Number, so any numeric type the stored value comes back as is
		// accepted. It then goes through longValue into Duration.ofSeconds, so a stored 300 gives
		// a five-minute max age.
		Optional<Duration> maxAge = values.<Number>getOptional(MAX_AGE_KEY).map(Number::longValue).map(Duration::ofSeconds);
		return new OpenIdConnectAuthenticationRequestAttributes(oauth2Attributes, acrValues, nonce, prompt, loginHint, maxAge);
	}

	/**
	 * The PKCE challenge is stored as a nested map of the challenge string and the method string.
	 * demapifyPkceCodeChallenge reads it back with the same two keys.
	 */
	private static MapifiedValues mapifyPkceCodeChallenge(PkceCodeChallenge pkceCodeChallenge) {
		return MapifiedValuesBuilder.mapifiedValues()
									.put(CHALLENGE_KEY, pkceCodeChallenge.getChallenge())
									.put(CHALLENGE_METHOD_KEY, pkceCodeChallenge.getChallengeMethod())
									.build();
	}

	private static PkceCodeChallenge demapifyPkceCodeChallenge(MapifiedValues values) {
		return new PkceCodeChallenge((String) values.get(CHALLENGE_KEY), (String) values.get(CHALLENGE_METHOD_KEY));
	}

	/**
	 * The flags are persisted alongside the raw response_type string. On read, they are passed
	 * straight to the constructor rather than derived again from the string.
	 */
	private static MapifiedValues mapifyOAuth2ResponseType(OAuth2ResponseType oAuth2ResponseType) {
		return MapifiedValuesBuilder.mapifiedValues()
									.put(CODE_FLOW_KEY, oAuth2ResponseType.impliesCodeFlow())
									.put(HYBRID_FLOW_KEY, oAuth2ResponseType.impliesHybridFlow())
									.put(ID_TOKEN_KEY, oAuth2ResponseType.requestsIdToken())
									.put(ACCESS_TOKEN_KEY, oAuth2ResponseType.requestsAccessToken())
									.put(RESPONSE_TYPE_KEY, oAuth2ResponseType.responseType())
									.build();
	}

	private static OAuth2ResponseType demapifyOAuth2ResponseType(MapifiedValues values) {
		// The argument order follows the flags written by mapifyOAuth2ResponseType: code flow,
		// hybrid flow, id token and access token, then the raw response_type string. Swapping two
		// keys here would silently swap the flags.
		return new OAuth2ResponseType((Boolean) values.get(CODE_FLOW_KEY), (Boolean) values.get(HYBRID_FLOW_KEY), (Boolean) values.get(ID_TOKEN_KEY),
										(Boolean) values.get(ACCESS_TOKEN_KEY), (String) values.get(RESPONSE_TYPE_KEY));
	}
}
