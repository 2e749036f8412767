package com.taldezo.iam.oauth2.domain.service.client.resource;

import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

/**
 * This resource handler is used to collect resources which have been configured within the context data configuration.
 * The {@link #collectResource(Map)} returns context data if the resource has been found. Otherwise, it returns an empty
 * context data or a failed resource. However, returning an empty context data only happens if the field has been
 * configured as optional. Otherwise, a failed resource is returned to log attempts of invalid context data
 * configuration.
 */
@RequiredArgsConstructor
public final class OAuth2RemoteContextDataResourceLogic implements OAuth2RemoteResource {

	private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2RemoteContextDataResourceLogic.class);

	/** The key where the retrieved data should be stored into the context data map */
	private final String localContextDataKey;

	/** If the context data field is optional or mandatory */
	private final boolean optional;

	/** Used to retrieve the corresponding data from the configured resource */
	private final OAuth2ResourceSelector resourceSelector;

	/**
	 * An optional transformation chain which is used to transform string values retrieved from the resource associated
	 * with this info field.
	 */
	private final Optional<TransformationProcessor<String>> stringTransformationProcessor;

	@Override
	public OAuth2SingleResourceData collectResource(final Map<String, Object> parsedResourceResponse) {
		// If the value is found, it is stored under localContextDataKey. If it is missing, the
		// result is empty data when the field is optional and failed data when it is mandatory.
		return this.resourceSelector.retrieveResource(parsedResourceResponse, Object.class)
			.map(this::data)
			.orElseGet(this::dataNotFound);
	}

	private OAuth2SingleResourceData data(final Object resource) {
		// Without a processor, the raw value is stored whatever its type. With a processor, only
		// strings are accepted.
		return this.stringTransformationProcessor.map(processor -> this.transformStringResource(processor, resource))
			.orElse(resourceData(resource));
	}

	private OAuth2SingleResourceData resourceData(final Object resource) {
		return DefaultOAuth2SingleResourceData
			.resourceDataWithContextData(ImmutableMap.of(this.localContextDataKey, resource));
	}

	private OAuth2SingleResourceData transformStringResource(final TransformationProcessor<String> stringProcessor,
			final Object resource) {
		// A found value that is not a String fails the resource, even when the field is optional.
		if (resource instanceof String) {
			final Optional<String> stringResourceTransformed = stringProcessor.transform((String) resource);

			// An empty transformation result fails the resource instead of storing nothing under
			// the key.
			return stringResourceTransformed.map(this::resourceData)
				.orElseGet(OAuth2RemoteContextDataResourceLogic.this::stringTransformationFailed);
		}
		// The Optional held a non-null value, so getClass cannot throw a NullPointerException
		// here.
		return stringTypeExpected(resource.getClass());
	}

	private <T> OAuth2SingleResourceData stringTypeExpected(final Class<T> actual) {

		LOG.info(String.format(
				"The resource request for context data key %s was successful, but the resource has the wrong type (expected: %s, actual: %s).",
				this.localContextDataKey, String.class.getCanonicalName(), actual.getCanonicalName()));

		return FailedOAuth2SingleResourceData.failedResourceData();
	}

	private OAuth2SingleResourceData stringTransformationFailed() {
		LOG.info("The resource request for context data key " + this.localContextDataKey
				+ " was successful, but the resource could not be transformed using the configured string transformer chain.");

		return FailedOAuth2SingleResourceData.failedResourceData();
	}

	private OAuth2SingleResourceData dataNotFound() {
		// A missing optional field contributes an empty map, which merges without any key
		// collision.
		if (this.optional) {
			// In case of an optional resource, the context data must be empty
			return DefaultOAuth2SingleResourceData.resourceDataWithContextData(ImmutableMap.of());
		}

		logContextDataNotFound();

		// In case of a non-optional resource, a failed resource data is returned
		return FailedOAuth2SingleResourceData.failedResourceData();
	}

	private void logContextDataNotFound() {
		LOG.info("The resource request for context data key " + this.localContextDataKey
				+ " was successful, but the resource was not found. This leads to an exception, as the field is not configured as optional.");
	}

}
