/*
 * Holds a provider-supplied username, roles, attribute map and access token, and converts them to
 * and from MapifiedValues. mapify writes each part under a fixed key, turning roles into formatted
 * strings and attribute values into mapified form through the shared Mapifier. demapify reads the
 * same keys back and reverses each conversion, so the two methods must change together.
 * toNewCredential gives a copy under another username.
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

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of {@link OAuth2Credential}.
 */
@EqualsAndHashCode
@AllArgsConstructor
public class OAuth2CredentialImpl implements OAuth2Credential {
	/**
	 * These keys are protected so that the OpenID Connect subclass writes and reads the same
	 * entries.
	 */
	protected static final String USERNAME_KEY = "username";
	protected static final String ROLES_KEY = "roles";
	protected static final String ATTRIBUTES_KEY = "attributes";
	protected static final String ACCESS_TOKEN_KEY = "token";

	@Getter
	private final ProvidedUsername username;
	@Getter
	private final Set<Role> userRoles;
	/**
	 * Values may be of any type, and mapify passes each one to the Mapifier for conversion.
	 */
	private final Map<String, Object> attributes;
	private final AccessToken accessToken;

	@Override
	public Set<String> getAttributeKeys() {
		return attributes.keySet();
	}

	@Override
	public Object getAttributeValue(String key) {
		return attributes.get(key);
	}

	@Override
	public AccessToken accessToken() {
		return accessToken;
	}

	@Override
	public MapifiedValues mapify() {
		// Roles are stored as formatted strings, and demapify turns them back with Role.parseRole.
		// The putIfNotEmpty call below leaves out the roles entry when the set is empty.
		Set<String> formattedRoles = userRoles.stream().map(Role::formatRole).collect(Collectors.toSet());
		Mapifier mapifier = Mapifier.getInstance();
		return MapifiedValuesBuilder.mapifiedValues()
				.put(USERNAME_KEY, username.getValue())
				.putIfNotEmpty(ROLES_KEY, formattedRoles)
				.put(ATTRIBUTES_KEY, MapificationUtils.mapifyMap(attributes, mapifier::mapify))
				.put(ACCESS_TOKEN_KEY, accessToken.value())
				.build();
	}

	public static OAuth2CredentialImpl demapify(MapifiedValues values) {
		return new OAuth2CredentialImpl(
				values.simpleValue(USERNAME_KEY, ProvidedUsername::providedUsernameOf),
				values.<String>getSet(ROLES_KEY).stream().map(Role::parseRole).collect(Collectors.toSet()),
				values.demapifyValue(ATTRIBUTES_KEY,
						v -> MapificationUtils.demapifyMap(v.asMap(), Mapifier.getInstance()::demapify)),
				values.simpleValue(ACCESS_TOKEN_KEY, AccessToken::new)
		);
	}

	@Override
	public OAuth2Credential toNewCredential(ProvidedUsername newUsername) {
		// Only the username changes, and the same role set, attribute map and token references are
		// passed on.
		return new OAuth2CredentialImpl(newUsername, userRoles, attributes, accessToken);
	}

	/**
	 * Gives subclasses the private map so that they can mapify and copy it.
	 */
	protected Map<String, Object> getAttributeMap() {
		return attributes;
	}
}
