/*
 * Turns the value a selector finds in a parsed response into role data. A collection whose
 * elements are all strings becomes a role set, and a lone string becomes a single role. Anything
 * else, including a missing value, is logged and yields empty but successful data, so an absent
 * roles entry never fails the collection. Log messages go through an injectable consumer.
 */
package com.taldezo.iam.oauth2.domain.service.client.resource;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public final class OAuth2RemoteUserRoleResourceLogic implements OAuth2RemoteResource {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2RemoteUserRoleResourceLogic.class);

	/** Used to retrieve the corresponding data from the configured resource. */
	private final OAuth2ResourceSelector resourceSelector;

	/** Used to log information messages. */
	private final Consumer<String> infoLogger;

	/**
	 * Lets tests capture log messages; the public constructor sends them to the class logger
	 * instead.
	 */
	@VisibleForTesting
	OAuth2RemoteUserRoleResourceLogic(final OAuth2ResourceSelector resourceSelector,
			final Consumer<String> infoLogger) {
		this.resourceSelector = resourceSelector;
		this.infoLogger = infoLogger;
	}

	public OAuth2RemoteUserRoleResourceLogic(final OAuth2ResourceSelector resourceSelector) {
		this.resourceSelector = resourceSelector;
		this.infoLogger = LOG::info;
	}

	@Override
	public OAuth2SingleResourceData collectResource(final Map<String, Object> parsedResourceResponse) {
		final Optional<Object> data = this.resourceSelector.retrieveResource(parsedResourceResponse, Object.class);

		return data.map(OAuth2RemoteUserRoleResourceLogic.this::map)
			.orElseGet(OAuth2RemoteUserRoleResourceLogic.this::noResourceFound);
	}

	/**
	 * Missing roles are not an error: the result is successful with no roles, unlike a missing
	 * username.
	 */
	private OAuth2SingleResourceData noResourceFound() {
		infoLog("Unable to extract the roles from the parsed resource response.");

		return DefaultOAuth2SingleResourceData.emptyResourceData();
	}

	private OAuth2SingleResourceData map(final Object data) {
		// A mixed collection such as ["admin", 5] fails this check and falls through to the
		// unexpected-type branch, yielding no roles rather than a partial set.
		if (isStringCollection(data)) {
			return resourceDataForRoleCollection(toCollection(data));
		}

		if (data instanceof String) {
			return resourceDataForSingleRole((String) data);
		}

		infoLog("Retrieved resource '" + data
				+ "' was of unexpected type. Valid types are either 'String' or 'Collection<String>'.");

		return DefaultOAuth2SingleResourceData.emptyResourceData();
	}

	private void infoLog(final String message) {
		this.infoLogger.accept(message);
	}

	private static boolean isStringCollection(final Object data) {
		if (data instanceof Collection<?>) {
			final Collection<?> dataCollection = (Collection<?>) data;

			// An empty collection passes, because allMatch is true on an empty stream, and leads
			// to an empty role set.
			return dataCollection.stream().allMatch(String.class::isInstance);
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	// We already know that all elements in the collection are of type string.
	private static Collection<String> toCollection(final Object data) {
		// The element casts cannot fail here because isStringCollection has already checked every
		// element.
		return ((Collection<Object>) data).stream().map(d -> (String) d).collect(Collectors.toList());
	}

	private static OAuth2SingleResourceData resourceDataForSingleRole(final String role) {
		return DefaultOAuth2SingleResourceData.resourceDataWithRoles(ImmutableSet.of(Role.parseRole(role)));
	}

	private static OAuth2SingleResourceData resourceDataForRoleCollection(final Collection<String> roles) {
		return DefaultOAuth2SingleResourceData.resourceDataWithRoles(ImmutableSet.copyOf(RolesUtil.rolesFrom(roles)));
	}

}
