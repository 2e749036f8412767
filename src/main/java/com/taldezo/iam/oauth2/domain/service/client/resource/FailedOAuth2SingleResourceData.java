/*
 * Shared singleton marking a resource that could not be read: it reports isSuccessful false and
 * returns an empty username, roles and context data, so code reading it without checking the flag
 * still sees no data. The default collector turns into a failed collector when merging it.
 */
package com.taldezo.iam.oauth2.domain.service.client.resource;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class FailedOAuth2SingleResourceData implements OAuth2SingleResourceData {

	private static final FailedOAuth2SingleResourceData INSTANCE = new FailedOAuth2SingleResourceData();

	public static FailedOAuth2SingleResourceData failedResourceData() {
		return INSTANCE;
	}

	@Override
	public Optional<ProvidedUsername> getUsername() {
		return Optional.empty();
	}

	@Override
	public Set<Role> getRoles() {
		return Collections.emptySet();
	}

	@Override
	public Map<String, Object> getContextData() {
		return Collections.emptyMap();
	}

	@Override
	public boolean isSuccessful() {
		return false;
	}

}
