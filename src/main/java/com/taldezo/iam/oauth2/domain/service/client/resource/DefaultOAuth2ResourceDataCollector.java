/*
 * Accumulates username, roles and context data from several single-resource results into one
 * immutable collector, and each merge returns a new instance. Merging a failed result switches to
 * a failed collector. Merging a successful one combines roles by set union and rejects a second
 * username or any shared context-data key. buildResourceData produces OAuth2ResourceData only once
 * a username is present.
 */
package com.taldezo.iam.oauth2.domain.service.client.resource;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class DefaultOAuth2ResourceDataCollector implements OAuth2ResourceDataCollector {

	private static final ELogger LOG = ELoggerFactory.getLogger(DefaultOAuth2ResourceDataCollector.class);

	private final Optional<ProvidedUsername> username;

	private final Set<Role> roles;

	private final Map<String, Object> contextData;

	/**
	 * Seeds all three fields with empty values, so emptyResourceDataCollector starts with no
	 * username, no roles and no context data rather than nulls.
	 */
	private static DefaultOAuth2ResourceDataCollectorBuilder builder() {
		return new DefaultOAuth2ResourceDataCollectorBuilder().username(Optional.empty())
			.roles(Collections.emptySet())
			.contextData(Collections.emptyMap());
	}

	public static OAuth2ResourceDataCollector emptyResourceDataCollector() {
		return DefaultOAuth2ResourceDataCollector.builder().build();
	}

	@Override
	public boolean isSuccessful() {
		return true;
	}

	@Override
	public OAuth2ResourceDataCollector collectorWithMergedData(final OAuth2SingleResourceData other) {
		// One failed result fails the whole collection: the returned failed collector ignores
		// every later merge and builds no resource data.
		if (!other.isSuccessful()) {
			return FailedResourceDataCollector.failedResourceDataCollector();
		}

		// This instance is never modified, so if a collision check throws, the caller still holds
		// the previous collector.
		return builder().username(mergedUsername(other))
			.roles(mergedRoles(other))
			.contextData(mergedContextData(other))
			.build();
	}

	@Override
	public Optional<OAuth2ResourceData> buildResourceData() {
		// Roles and context data alone are not enough; without a username nothing is built.
		if (this.username.isPresent()) {
			return Optional.of(OAuth2ResourceData.builder(this.username.orElseThrow())
				.roles(this.roles)
				.contextData(this.contextData)
				.build());
		}

		LOG.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Data fetched from resources is incomplete: No username was provided.");
		return Optional.empty();
	}

	private ImmutableSet<Role> mergedRoles(final OAuth2SingleResourceData other) {
		// Set union drops duplicates: merging roles {A, B} with {B, C} yields {A, B, C}, so roles
		// never collide.
		return ImmutableSet.copyOf(Sets.union(this.roles, other.getRoles()));
	}

	private Optional<ProvidedUsername> mergedUsername(final OAuth2SingleResourceData other) {
		ensureNoUsernameCollision(other);

		if (this.username.isPresent()) {
			return this.username;
		}
		return other.getUsername();
	}

	private ImmutableMap<String, Object> mergedContextData(final OAuth2SingleResourceData other) {
		ensureNoContextDataCollisions(other);

		return ImmutableMap.<String, Object>builder().putAll(this.contextData).putAll(other.getContextData()).build();
	}

	/**
	 * Any key present on both sides throws, even with equal values: keys {a, b} merged with {b, c}
	 * fail and report [b].
	 */
	private void ensureNoContextDataCollisions(final OAuth2SingleResourceData other) {
		final Set<String> contextDataUnion = Sets.intersection(this.contextData.keySet(),
				other.getContextData().keySet());

		if (!contextDataUnion.isEmpty()) {
			throw new IllegalStateException("Detected a collision of context data keys: " + contextDataUnion);
		}
	}

	private void ensureNoUsernameCollision(final OAuth2SingleResourceData other) {
		// A username may come from only one resource; a second one throws even if it equals the
		// first.
		if (this.username.isPresent() && other.getUsername().isPresent()) {
			throw new IllegalStateException("Username already set to \"" + this.username.orElseThrow()
					+ "\". The username may only be set once.");
		}
	}

}
