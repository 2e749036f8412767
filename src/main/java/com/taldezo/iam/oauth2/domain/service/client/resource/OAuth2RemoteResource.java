package com.taldezo.iam.oauth2.domain.service.client.resource;

import java.util.Map;

/**
 * Extracts one kind of data from a parsed response. Implementations report a missing value through
 * the returned data, not through null.
 */
public interface OAuth2RemoteResource {

	/**
	 * Use the defined resource collectors to collect data from the parsed resource response.
	 *
	 * @param parsedResourceResponse the parsed resource response.
	 *
	 * @return the collected resource data.
	 */
	OAuth2SingleResourceData collectResource(Map<String, Object> parsedResourceResponse);

}
