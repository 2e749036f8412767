/*
 * Extends the OAuth2 credential with an ID token and keeps it through conversion and renaming.
 * mapify writes the parent's keys plus the ID token's string, and demapify reads them all back and
 * rebuilds the token with IdToken.of. Both methods repeat the parent's conversions instead of
 * calling them, so any change to how the parent stores roles or attributes must be made here too.
 * toNewCredential keeps the ID token on the renamed copy.
 */
package com.taldezo.iam.oauth2.domain.model.client;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.login.api.domain.model.oauth2.AccessToken;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;
import com.taldezo.iam.oauth2.domain.model.token.IdToken;

import lombok.EqualsAndHashCode;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of {@link OpenIDConnectCredential}; an extension of a OAuth2.0 credential,
 * with the addition of an {@code idToken}.
 */
@EqualsAndHashCode(callSuper = true)
public final class OpenIDConnectCredentialImpl extends OAuth2CredentialImpl implements OpenIDConnectCredential {

	/**
	 * This is the ID token's entry, stored next to the keys inherited from the parent.
	 */
	private static final String ID_TOKEN_KEY = "idToken";
	private final IdToken idToken;

	/** constructor. */
	public OpenIDConnectCredentialImpl(ProvidedUsername username, Map<String, Object> attributes,
									   Set<Role> userRoles, AccessToken accessToken, IdToken idToken) {
		// The parent constructor takes roles before attributes, the reverse of this constructor's
		// order, so the arguments are swapped here.
		super(username, userRoles, attributes, accessToken);
		this.idToken = idToken;
	}

	@Override
	public IdToken idToken() {
		return idToken;
	}

	@Override
	public MapifiedValues mapify() {
		return MapifiedValuesBuilder.mapifiedValues()
				.put(USERNAME_KEY, getUsername().getValue())
				.putIfNotEmpty(ROLES_KEY, getUserRoles().stream().map(Role::formatRole).collect(Collectors.toSet()))
				.put(ACCESS_TOKEN_KEY, accessToken().value())
				.put(ATTRIBUTES_KEY, MapificationUtils.mapifyMap(getAttributeMap(), Mapifier.getInstance()::mapify))
				.put(ID_TOKEN_KEY, idToken.tokenString())
				.build();
	}

	public static OpenIDConnectCredentialImpl demapify(MapifiedValues values) {
		// The arguments follow this class's constructor order, with attributes before roles.
		return new OpenIDConnectCredentialImpl(
				values.simpleValue(USERNAME_KEY, ProvidedUsername::providedUsernameOf),
				values.demapifyValue(ATTRIBUTES_KEY,
						v -> MapificationUtils.demapifyMap(v.asMap(), Mapifier.getInstance()::demapify)),
				values.<String>getSet(ROLES_KEY).stream().map(Role::parseRole).collect(Collectors.toSet()),
				values.simpleValue(ACCESS_TOKEN_KEY, AccessToken::new),
				values.<String, IdToken>simpleValue(ID_TOKEN_KEY, IdToken::of)
		);
	}

	@Override
	public OAuth2Credential toNewCredential(ProvidedUsername newUsername) {
		// Builds an OpenID Connect credential here, because the parent's version would create a
		// plain OAuth2 credential and drop the ID token.
		return new OpenIDConnectCredentialImpl(newUsername, getAttributeMap(), getUserRoles(), accessToken(), idToken);
	}
}
