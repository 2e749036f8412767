/*
 * Holds the OpenID Connect settings that a client communicator uses on top of the OAuth2 settings
 * kept by the superclass: language flag, maximum authentication age, prompt values, ACR values,
 * claim requests, nonce flag and extra request parameters. Instances come from the nested builder
 * returned by oidcClientCommunicatorSettingsBuilder(). The builder gathers values in mutable
 * fields and lists. Its build() then freezes the repeatable ones into read-only lists and a map
 * and calls the package-private constructor. That constructor passes the OAuth2 part to the
 * superclass and stores the rest, and each accessor returns its stored value as is.
 */
package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.PkceCodeVerifierMethodClientConfig;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientSideCredentials;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2RequestBuilder;
import com.taldezo.iam.oauth2.domain.model.codegrant.PromptValue;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.NonNull;

/**
 * Final, so the builder and its package-private constructor are the only ways to make one outside
 * this package. Every field is final, but the accessors return the stored collections directly, so
 * immutability depends on what was passed in.
 */
public final class OpenIDConnectClientCommunicatorSettingsImpl extends OAuth2ClientCommunicatorSettingsImpl
		implements OpenIDConnectClientCommunicatorSettings {

	private final boolean includeLanguageParameter;

	/**
	 * Stored as given with no range check. It is 0 when the builder never set it.
	 */
	private final int maxAuthenticationAge;

	/**
	 * When built through the builder this is never null: an empty list if no prompt value was
	 * added.
	 */
	private final List<PromptValue> promptValues;

	/**
	 * Unlike the other lists, the builder passes this reference through unchanged. It may be null,
	 * and it shares the caller's list.
	 */
	private final List<String> acrValuesClaim;

	private final List<ClaimRequestSettings> claimRequest;

	private final boolean includeNonce;

	/**
	 * Keys keep the order in which they were added to the builder, and each value list is the
	 * caller's own list, not copied.
	 */
	private final Map<String, List<String>> customParameters;

	OpenIDConnectClientCommunicatorSettingsImpl(
			@NonNull OAuth2ClientId clientId,
			@NonNull Optional<URI> redirectURI,
			@NonNull Supplier<URI> authorizationEndpointURI,
			@NonNull Supplier<Optional<URI>> pushedAuthorizationRequestEndpointURI,
			@NonNull Supplier<URI> tokenEndpointURI,
			@NonNull OAuth2ClientSideCredentials clientCredentials,
			@NonNull List<String> scopeToRequest,
			@NonNull OAuth2RequestBuilder authorizationCodeExchangeRequestMethod,
			boolean includeLanguageParameter,
			int maxAuthenticationAge,
			List<PromptValue> promptValues,
			List<String> acrValuesClaim,
			List<ClaimRequestSettings> claimRequest,
			boolean includeNonce,
			Map<String, List<String>> customParameters,
			PkceCodeVerifierMethodClientConfig pkceChallengeMethod) {
		// Java requires the super call first, so the superclass receives the arguments before the
		// null checks below run.
		super(clientId, redirectURI, authorizationEndpointURI, pushedAuthorizationRequestEndpointURI, tokenEndpointURI, clientCredentials, scopeToRequest, authorizationCodeExchangeRequestMethod, pkceChallengeMethod);
		// These checks reject a builder on which clientId, redirectURI, the three endpoint
		// suppliers, clientCredentials or authorizationCodeExchangeRequestMethod was never set.
		// scopeToRequest from build() is never null.
		if (clientId == null) throw new NullPointerException("clientId is marked non-null but is null");
		if (redirectURI == null) throw new NullPointerException("redirectURI is marked non-null but is null");
		if (authorizationEndpointURI == null) throw new NullPointerException("authorizationEndpointURI is marked non-null but is null");
		if (pushedAuthorizationRequestEndpointURI == null) throw new NullPointerException("pushedAuthorizationRequestEndpointURI is marked non-null but is null");
		if (tokenEndpointURI == null) throw new NullPointerException("tokenEndpointURI is marked non-null but is null");
		if (clientCredentials == null) throw new NullPointerException("clientCredentials is marked non-null but is null");
		if (scopeToRequest == null) throw new NullPointerException("scopeToRequest is marked non-null but is null");
		if (authorizationCodeExchangeRequestMethod == null) throw new NullPointerException("authorizationCodeExchangeRequestMethod is marked non-null but is null");
		this.includeLanguageParameter = includeLanguageParameter;
		this.maxAuthenticationAge = maxAuthenticationAge;
		this.promptValues = promptValues;
		this.acrValuesClaim = acrValuesClaim;
		this.claimRequest = claimRequest;
		this.includeNonce = includeNonce;
		this.customParameters = customParameters;
	}

	/**
	 * Entry point for callers; each call returns a fresh builder with no shared state.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public static OpenIDConnectClientCommunicatorSettingsImplBuilder oidcClientCommunicatorSettingsBuilder() {
		return new OpenIDConnectClientCommunicatorSettingsImplBuilder();
	}

	@Override
	@SuppressFBWarnings(justification = "generated code")
	public boolean includeLanguageParameter() {
		return this.includeLanguageParameter;
	}

	@Override
	@SuppressFBWarnings(justification = "generated code")
	public int maxAuthenticationAge() {
		return this.maxAuthenticationAge;
	}

	/**
	 * Returns the stored list itself; if it came from build() it is read-only, so add() throws
	 * UnsupportedOperationException.
	 */
	@Override
	@SuppressFBWarnings(justification = "generated code")
	public List<PromptValue> promptValues() {
		return this.promptValues;
	}

	@Override
	@SuppressFBWarnings(justification = "generated code")
	public List<String> acrValuesClaim() {
		return this.acrValuesClaim;
	}

	@Override
	@SuppressFBWarnings(justification = "generated code")
	public List<ClaimRequestSettings> claimRequest() {
		return this.claimRequest;
	}

	@Override
	@SuppressFBWarnings(justification = "generated code")
	public boolean includeNonce() {
		return this.includeNonce;
	}

	/**
	 * Same map that build() assembled; for two or more entries it is wrapped read-only, for zero
	 * or one it is an immutable empty or singleton map.
	 */
	@Override
	@SuppressFBWarnings(justification = "generated code")
	public Map<String, List<String>> customParameters() {
		return this.customParameters;
	}

	/**
	 * Mutable and not thread-safe; every setter returns this so calls can be chained. build() may
	 * be called more than once, and each call copies the current lists, so later changes to the
	 * builder do not reach objects already built.
	 */
	@SuppressFBWarnings(justification = "generated code")
	public static class OpenIDConnectClientCommunicatorSettingsImplBuilder {
		@SuppressFBWarnings(justification = "generated code")
		private OAuth2ClientId clientId;
		@SuppressFBWarnings(justification = "generated code")
		private Optional<URI> redirectURI;
		@SuppressFBWarnings(justification = "generated code")
		private Supplier<URI> authorizationEndpointURI;
		@SuppressFBWarnings(justification = "generated code")
		private Supplier<Optional<URI>> pushedAuthorizationRequestEndpointURI;
		@SuppressFBWarnings(justification = "generated code")
		private Supplier<URI> tokenEndpointURI;
		@SuppressFBWarnings(justification = "generated code")
		private OAuth2ClientSideCredentials clientCredentials;
		/**
		 * Kept as a mutable ArrayList that is created on first add, so null means nothing was ever
		 * added and build() treats it as empty.
		 */
		@SuppressFBWarnings(justification = "generated code")
		private ArrayList<String> scopeToRequest;
		@SuppressFBWarnings(justification = "generated code")
		private OAuth2RequestBuilder authorizationCodeExchangeRequestMethod;
		@SuppressFBWarnings(justification = "generated code")
		private boolean includeLanguageParameter;
		@SuppressFBWarnings(justification = "generated code")
		private int maxAuthenticationAge;
		@SuppressFBWarnings(justification = "generated code")
		private ArrayList<PromptValue> promptValues;
		@SuppressFBWarnings(justification = "generated code")
		private List<String> acrValuesClaim;
		@SuppressFBWarnings(justification = "generated code")
		private ArrayList<ClaimRequestSettings> claimRequest;
		@SuppressFBWarnings(justification = "generated code")
		private boolean includeNonce;
		/**
		 * Custom parameters are held as two parallel lists: index i of the keys matches index i of
		 * the values. Every add and clear touches both lists together so they stay the same
		 * length.
		 */
		@SuppressFBWarnings(justification = "generated code")
		private java.util.ArrayList<String> customParameterKeys;
		@SuppressFBWarnings(justification = "generated code")
		private java.util.ArrayList<List<String>> customParameterValues;
		@SuppressFBWarnings(justification = "generated code")
		private PkceCodeVerifierMethodClientConfig pkceChallengeMethod;

		/**
		 * Package-private; outside code goes through oidcClientCommunicatorSettingsBuilder().
		 */
		@SuppressFBWarnings(justification = "generated code")
		OpenIDConnectClientCommunicatorSettingsImplBuilder() {
		}

		/**
		 * Fails immediately on null, so a bad value is caught at the setter rather than later in
		 * build().
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder clientId(@NonNull OAuth2ClientId clientId) {
			if (clientId == null) throw new NullPointerException("clientId is marked non-null but is null");
			this.clientId = clientId;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder redirectURI(@NonNull Optional<URI> redirectURI) {
			if (redirectURI == null) throw new NullPointerException("redirectURI is marked non-null but is null");
			this.redirectURI = redirectURI;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder authorizationEndpointURI(@NonNull Supplier<URI> authorizationEndpointURI) {
			if (authorizationEndpointURI == null) throw new NullPointerException("authorizationEndpointURI is marked non-null but is null");
			this.authorizationEndpointURI = authorizationEndpointURI;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder pushedAuthorizationRequestEndpointURI(@NonNull Supplier<Optional<URI>> pushedAuthorizationRequestEndpointURI) {
			if (pushedAuthorizationRequestEndpointURI == null) throw new NullPointerException("pushedAuthorizationRequestEndpointURI is marked non-null but is null");
			this.pushedAuthorizationRequestEndpointURI = pushedAuthorizationRequestEndpointURI;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder tokenEndpointURI(@NonNull Supplier<URI> tokenEndpointURI) {
			if (tokenEndpointURI == null) throw new NullPointerException("tokenEndpointURI is marked non-null but is null");
			this.tokenEndpointURI = tokenEndpointURI;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder clientCredentials(@NonNull OAuth2ClientSideCredentials clientCredentials) {
			if (clientCredentials == null) throw new NullPointerException("clientCredentials is marked non-null but is null");
			this.clientCredentials = clientCredentials;
			return this;
		}

		/**
		 * Appends one scope, creating the list on first use. Duplicates and a null element are
		 * kept as given.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder scopeToRequest(String scopeToRequest) {
			if (this.scopeToRequest == null) this.scopeToRequest = new ArrayList<String>();

			this.scopeToRequest.add(scopeToRequest);
			return this;
		}

		/**
		 * Appends all elements in iteration order; a null collection throws, but an empty one just
		 * leaves the list as it was (still created).
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder scopeToRequest(Collection<? extends String> scopeToRequest) {
			if (scopeToRequest == null) throw new NullPointerException("scopeToRequest cannot be null");

			if (this.scopeToRequest == null) this.scopeToRequest = new ArrayList<String>();
			this.scopeToRequest.addAll(scopeToRequest);
			return this;
		}

		/**
		 * Empties the list but keeps it, so build() then yields an empty scope list.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder clearScopeToRequest() {
			if (this.scopeToRequest != null) this.scopeToRequest.clear();

			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder authorizationCodeExchangeRequestMethod(@NonNull OAuth2RequestBuilder authorizationCodeExchangeRequestMethod) {
			if (authorizationCodeExchangeRequestMethod == null) throw new NullPointerException("authorizationCodeExchangeRequestMethod is marked non-null but is null");
			this.authorizationCodeExchangeRequestMethod = authorizationCodeExchangeRequestMethod;
			return this;
		}

		/**
		 * Primitive fields default to false or 0 when their setter is never called.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder includeLanguageParameter(boolean includeLanguageParameter) {
			this.includeLanguageParameter = includeLanguageParameter;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder maxAuthenticationAge(int maxAuthenticationAge) {
			this.maxAuthenticationAge = maxAuthenticationAge;
			return this;
		}

		/**
		 * Same accumulate-on-call behaviour as scopeToRequest: calling it twice with PROMPT-style
		 * values yields both, in order.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder promptValue(PromptValue promptValue) {
			if (promptValues == null) promptValues = new ArrayList<PromptValue>();

			promptValues.add(promptValue);
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder promptValues(Collection<? extends PromptValue> promptValues) {
			if (promptValues == null) throw new NullPointerException("promptValues cannot be null");

			if (this.promptValues == null) this.promptValues = new ArrayList<PromptValue>();
			this.promptValues.addAll(promptValues);
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder clearPromptValues() {
			if (this.promptValues != null) this.promptValues.clear();

			return this;
		}

		/**
		 * Replaces rather than appends, and keeps the given reference, so a later call overwrites
		 * an earlier one and null is accepted.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder acrValuesClaim(List<String> acrValuesClaim) {
			this.acrValuesClaim = acrValuesClaim;
			return this;
		}

		/**
		 * Appends one claim request; repeated calls build up the list in call order.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder claimRequest(ClaimRequestSettings claimRequest) {
			if (this.claimRequest == null) this.claimRequest = new ArrayList<ClaimRequestSettings>();

			this.claimRequest.add(claimRequest);
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder claimRequest(Collection<? extends ClaimRequestSettings> claimRequest) {
			if (claimRequest == null) throw new NullPointerException("claimRequest cannot be null");

			if (this.claimRequest == null) this.claimRequest = new ArrayList<ClaimRequestSettings>();
			this.claimRequest.addAll(claimRequest);
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder clearClaimRequest() {
			if (this.claimRequest != null) this.claimRequest.clear();

			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder includeNonce(boolean includeNonce) {
			this.includeNonce = includeNonce;
			return this;
		}

		/**
		 * Adding the same key twice keeps both pairs here. build() later keeps only the last value
		 * for that key when there are two or more pairs.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder customParameter(String customParameterKey, List<String> customParameterValue) {
			if (customParameterKeys == null) {
				customParameterKeys = new ArrayList<String>();
				customParameterValues = new ArrayList<List<String>>();
			}

			customParameterKeys.add(customParameterKey);
			customParameterValues.add(customParameterValue);
			return this;
		}

		/**
		 * Copies each entry into the parallel lists in the map's iteration order; entries already
		 * added stay, so this merges rather than replaces.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder customParameters(Map<? extends String, ? extends List<String>> customParameters) {
			if (customParameters == null) throw new NullPointerException("customParameters cannot be null");

			if (customParameterKeys == null) {
				customParameterKeys = new ArrayList<String>();
				customParameterValues = new ArrayList<List<String>>();
			}

			for (Map.Entry<? extends String, ? extends List<String>> $lombokEntry : customParameters.entrySet()) {
				customParameterKeys.add($lombokEntry.getKey());
				customParameterValues.add($lombokEntry.getValue());
			}

			return this;
		}

		/**
		 * Both lists are cleared together; customParameterValues is only ever created alongside
		 * customParameterKeys, so it is non-null whenever the keys list is.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder clearCustomParameters() {
			if (customParameterKeys != null) {
				customParameterKeys.clear();
				customParameterValues.clear();
			}

			return this;
		}

		/**
		 * No null check, so a missing PKCE setting reaches the superclass as null.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImplBuilder pkceChallengeMethod(PkceCodeVerifierMethodClientConfig pkceChallengeMethod) {
			this.pkceChallengeMethod = pkceChallengeMethod;
			return this;
		}

		/**
		 * Does not check required values itself; unset fields reach the constructor as null and
		 * are rejected there.
		 */
		@SuppressFBWarnings(justification = "generated code")
		public OpenIDConnectClientCommunicatorSettingsImpl build() {
			List<String> scopeToRequest;
			// Picks the cheapest read-only form by size: 0 gives the shared empty list, 1 a
			// singleton holding that element, and more a read-only wrapper over a fresh copy so
			// the builder can keep changing.
			switch (this.scopeToRequest == null ? 0 : this.scopeToRequest.size()) {
			case 0:
				scopeToRequest = java.util.Collections.emptyList();
				break;
			case 1:
				scopeToRequest = java.util.Collections.singletonList(this.scopeToRequest.get(0));
				break;
			default:
				scopeToRequest = java.util.Collections.unmodifiableList(new ArrayList<String>(this.scopeToRequest));
			}

			List<PromptValue> promptValues;
			// Same size-based choice as for scopes, so a builder with no prompt values produces an
			// empty list, never null.
			switch (this.promptValues == null ? 0 : this.promptValues.size()) {
			case 0:
				promptValues = java.util.Collections.emptyList();
				break;
			case 1:
				promptValues = java.util.Collections.singletonList(this.promptValues.get(0));
				break;
			default:
				promptValues = java.util.Collections.unmodifiableList(new ArrayList<PromptValue>(this.promptValues));
			}

			List<ClaimRequestSettings> claimRequest;
			switch (this.claimRequest == null ? 0 : this.claimRequest.size()) {
			case 0:
				claimRequest = java.util.Collections.emptyList();
				break;
			case 1:
				claimRequest = java.util.Collections.singletonList(this.claimRequest.get(0));
				break;
			default:
				claimRequest = java.util.Collections.unmodifiableList(new ArrayList<ClaimRequestSettings>(this.claimRequest));
			}

			Map<String, List<String>> customParameters;
			// Size is taken from the keys list only; the parallel values list always has the same
			// length.
			switch (this.customParameterKeys == null ? 0 : this.customParameterKeys.size()) {
			case 0:
				customParameters = java.util.Collections.emptyMap();
				break;
			case 1:
				// With one pair the result is an immutable singleton map, even if that value list
				// is later changed by its owner.
				customParameters = java.util.Collections.singletonMap(this.customParameterKeys.get(0), this.customParameterValues.get(0));
				break;
			default:
				// Pre-sizes the map so the default 0.75 load factor avoids rehashing: for 6 keys
				// the capacity is 1 + 6 + (6 - 3) / 3 = 8, and 8 × 0.75 = 6 entries fit. For 2
				// keys it is 1 + 2 + 0 = 3. At 2^30 keys or more it asks for Integer.MAX_VALUE.
				customParameters = new java.util.LinkedHashMap<String, List<String>>(this.customParameterKeys.size() < 1073741824 ? 1 + this.customParameterKeys.size() + (this.customParameterKeys.size() - 3) / 3 : Integer.MAX_VALUE);
				// put overwrites, so with duplicate keys the last value wins while the key stays
				// at its first position in the LinkedHashMap order.
				for (int $i = 0; $i < this.customParameterKeys.size(); $i++)
					customParameters.put(this.customParameterKeys.get($i), this.customParameterValues.get($i));
				// Wrapped so callers of customParameters() cannot change the map, though the value
				// lists inside are the ones the caller supplied.
				customParameters = java.util.Collections.unmodifiableMap(customParameters);
			}

			// acrValuesClaim is the only collection passed without a copy or size-based
			// conversion.
			return new OpenIDConnectClientCommunicatorSettingsImpl(clientId, redirectURI, authorizationEndpointURI,
					pushedAuthorizationRequestEndpointURI, tokenEndpointURI, clientCredentials, scopeToRequest,
					authorizationCodeExchangeRequestMethod, includeLanguageParameter, maxAuthenticationAge,
					promptValues, acrValuesClaim, claimRequest, includeNonce, customParameters, pkceChallengeMethod);
		}

		@Override
		@SuppressFBWarnings(justification = "generated code")
		public String toString() {
			// Shows custom parameters as the two raw parallel lists instead of a map, and prints
			// clientCredentials through its own toString.
			return "OpenIDConnectClientCommunicatorSettingsImpl.OpenIDConnectClientCommunicatorSettingsImplBuilder(clientId=" + this.clientId + ", redirectURI=" + this.redirectURI + ", authorizationEndpointURI=" + this.authorizationEndpointURI + ", pushedAuthorizationRequestEndpointURI=" + this.pushedAuthorizationRequestEndpointURI + ", tokenEndpointURI=" + this.tokenEndpointURI + ", clientCredentials=" + this.clientCredentials + ", scopeToRequest=" + this.scopeToRequest + ", authorizationCodeExchangeRequestMethod=" + this.authorizationCodeExchangeRequestMethod + ", includeLanguageParameter=" + this.includeLanguageParameter + ", maxAuthenticationAge=" + this.maxAuthenticationAge + ", promptValues=" + this.promptValues + ", acrValuesClaim=" + this.acrValuesClaim + ", claimRequest=" + this.claimRequest + ", includeNonce=" + this.includeNonce + ", customParameters$key=" + this.customParameterKeys + ", customParameters$value=" + this.customParameterValues + ", pkceChallengeMethod=" + this.pkceChallengeMethod + ")";
		}
	}

}
