package com.taldezo.iam.oauth2.domain.service.client.resource;

import java.util.Map;
import java.util.Optional;

/**
 * Callers treat an empty result as "not found". The role and context data logic request
 * Object.class and check the value's type themselves.
 */
public interface OAuth2ResourceSelector {

	/**
	 * Retrieves the corresponding value from the parsed resource response, depending on the concrete implementation.
	 *
	 * @param parsedResourceResponse the parsed resource response.
	 * @param resourceType the type of the resource.
	 * @param <T> the concrete type of the resource.
	 *
	 * @return the retrieved value as optional. If the value was not found, an empty optional is returned.
	 */
	<T> Optional<T> retrieveResource(Map<String, Object> parsedResourceResponse, Class<T> resourceType);

}
