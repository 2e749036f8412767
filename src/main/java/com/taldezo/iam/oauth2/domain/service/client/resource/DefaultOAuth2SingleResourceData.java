/*
 * Immutable successful result of reading one resource, carrying an optional username, a role set
 * and a context-data map. Each static factory fills one of these and leaves the other two at the
 * empty defaults set by the private builder, so a result contributes one kind of data to a
 * collector merge; emptyResourceData fills none.
 */
package com.taldezo.iam.oauth2.domain.service.client.resource;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public final class DefaultOAuth2SingleResourceData implements OAuth2SingleResourceData {

	private final Optional<ProvidedUsername> username;

	private final Set<Role> roles;

	private final Map<String, Object> contextData;

	private static DefaultOAuth2SingleResourceDataBuilder builder() {
		return new DefaultOAuth2SingleResourceDataBuilder().username(Optional.empty())
			.roles(Collections.emptySet())
			.contextData(Collections.emptyMap());
	}

	public static OAuth2SingleResourceData resourceDataWithUsername(final ProvidedUsername providedUsername) {
		return builder().username(Optional.of(providedUsername)).build();
	}

	public static OAuth2SingleResourceData resourceDataWithRoles(final Set<Role> roles) {
		return builder().roles(roles).build();
	}

	public static OAuth2SingleResourceData resourceDataWithContextData(final Map<String, Object> contextData) {
		return builder().contextData(contextData).build();
	}

	public static OAuth2SingleResourceData emptyResourceData() {
		return builder().build();
	}

	/**
	 * Always successful; failure is represented by FailedOAuth2SingleResourceData rather than by a
	 * flag on this type.
	 */
	@Override
	public boolean isSuccessful() {
		return true;
	}

}
