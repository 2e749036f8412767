package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.model.provider.ProviderId;
import com.taldezo.iam.oauth2.domain.model.State;
import com.taldezo.iam.oauth2.domain.model.session.PkceCodeVerifier;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;
import com.nimbusds.openid.connect.sdk.Nonce;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Optional;

/**
 * Class for storing information about authorization session that must match after asynchronous authentication.
 */

@Getter
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class OAuth2ClientSession implements Mapifiable {

	/**
	 * These keys name the stored fields. mapify and demapify must use the same strings, or stored
	 * sessions can no longer be read back.
	 */
	private static final String STATE_KEY = "state";
	private static final String PROVIDER_ID_KEY = "providerId";
	private static final String NONCE_KEY = "nonce";
	private static final String PKCE_VERIFIER = "pkce";

	private final State state;
	private final ProviderId providerId;
	/**
	 * The nonce is created and used for OpenID Connect login.
	 */
	private final Nonce nonce;
	/**
	 * Stays empty until a PKCE verifier is set. The field is not final so that setPkceCodeVerifier
	 * can add one after construction, and demapify can restore it.
	 */
	private Optional<PkceCodeVerifier> pkceVerifier = Optional.empty();

	/**
	 * Constructor.
	 * @param providerId authorization provider ID
	 */
	public OAuth2ClientSession(ProviderId providerId) {
		// State is a random string kept between the request and the callback.
		this.state = State.random();
		// Nonce is used only in OpenID Connect client to correlate an ID Token with the session.
		this.nonce = new Nonce(AlphanumericRandomStringGenerator.generateAlphanumericRandomString(44));
		// Every new session gets a fresh state and a 44-character alphanumeric nonce; only the
		// provider ID comes from the caller.
		this.providerId = providerId;
	}

	/**
	 * State is a randomly chosen value used for correlating authorization request.
	 * State must be kept between the authorization request and a callback from the authorization provider.
	 * When the callback comes, the state we got with the request and the state set in the session are compared.
	 *
	 * @param stateFromRequest state from the authorization request.
	 * @return true if states match, otherwise return false.
	 */
	public boolean isStateValid(State stateFromRequest) {
		return state.isValid(stateFromRequest);
	}

	/**
	 * Nonce is a randomly chosen value used for correlating ID token retrieved from the provider with the session.
	 * @return the text value of the nonce.
	 */
	public String getNonce() {
		return nonce.getValue();
	}

	/**
	 * Method checks if the nonce given as an argument matches the nonce stored in the instance.
	 *
	 * @param otherNonce another nonce
	 * @return true if the nonce given as an argument is same as the nonce in the instance, otherwise false.
	 */
	public boolean hasNonce(String otherNonce) {
		// The argument is parsed into a Nonce first, so the match uses Nonce equality rather than
		// comparing raw strings.
		return nonce.equals(Nonce.parse(otherNonce));
	}

	/**
	 * Stores PKCE verifier in the session.
	 * @param challenge the PKCE verifier
	 */
	public void setPkceCodeVerifier(PkceCodeVerifier challenge) {
		pkceVerifier = Optional.of(challenge);
	}

	@Override
	public MapifiedValues mapify() {
		// The PKCE entry is written only when a verifier is present, so demapify reads it back as
		// an optional value.
		return MapifiedValuesBuilder.mapifiedValues()
				.put(STATE_KEY, state.getState())
				.put(PROVIDER_ID_KEY, providerId.id())
				.put(NONCE_KEY, nonce.getValue())
				.putIfPresent(PKCE_VERIFIER, pkceVerifier.map(PkceCodeVerifier::verifier))
				.build();
	}

	public static OAuth2ClientSession demapify(MapifiedValues values) {
		return new OAuth2ClientSession(
				values.simpleValue(STATE_KEY, State::state),
				values.simpleValue(PROVIDER_ID_KEY, ProviderId::new),
				values.simpleValue(NONCE_KEY, Nonce::parse),
				values.<String>getOptional(PKCE_VERIFIER).map(PkceCodeVerifier::new)
		);
	}
}
