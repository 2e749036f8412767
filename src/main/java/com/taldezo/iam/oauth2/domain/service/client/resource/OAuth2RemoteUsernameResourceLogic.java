/*
 * Reads the username as a string through the selector and wraps it in successful resource data. An
 * absent, empty or whitespace-only value such as "  " is logged and returns the shared failed
 * result, which makes the default collector fail when it merges it.
 */
package com.taldezo.iam.oauth2.domain.service.client.resource;

import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@RequiredArgsConstructor
public final class OAuth2RemoteUsernameResourceLogic implements OAuth2RemoteResource {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2RemoteUsernameResourceLogic.class);

	/** Used to retrieve the corresponding data from the configured resource */
	private final OAuth2ResourceSelector resourceSelector;

	@Override
	public OAuth2SingleResourceData collectResource(final Map<String, Object> parsedResourceResponse) {
		final Optional<String> username = this.resourceSelector.retrieveResource(parsedResourceResponse, String.class);

		if (username.isPresent() && StringUtils.isNotBlank(username.get())) {
			return DefaultOAuth2SingleResourceData
				.resourceDataWithUsername(ProvidedUsername.providedUsernameOf(username.get()));
		}

		LOG.info("Unable not extract the username from the parsed resource response.");
		return FailedOAuth2SingleResourceData.failedResourceData();
	}

}
