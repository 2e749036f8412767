/*
 * Immutable final result of resource collection: a username plus roles and context data.
 */
package com.taldezo.iam.oauth2.domain.service.client.resource;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public final class OAuth2ResourceData {

	private final ProvidedUsername providedUsername;

	private final Set<Role> roles;

	private final Map<String, Object> contextData;

	/**
	 * Entry point requiring a username: null throws NullPointerException at once, while roles and
	 * context data default to empty collections unless set.
	 */
	public static OAuth2ResourceDataBuilder builder(final ProvidedUsername providedUsername) {
		return new OAuth2ResourceDataBuilder().providedUsername(Objects.requireNonNull(providedUsername))
			.roles(Collections.emptySet())
			.contextData(Collections.emptyMap());
	}

}
