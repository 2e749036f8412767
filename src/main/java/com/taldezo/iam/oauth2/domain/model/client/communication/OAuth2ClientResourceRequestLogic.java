package com.taldezo.iam.oauth2.domain.model.client.communication;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.core.domain.model.http.HttpRequest;
import com.taldezo.iam.core.domain.model.http.HttpRequestHeader;
import com.taldezo.iam.core.domain.model.http.HttpRequestParameter;
import com.taldezo.iam.core.domain.model.http.HttpResponse;
import com.taldezo.iam.core.domain.model.http.client.HttpClient;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.login.api.domain.model.oauth2.AccessToken;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2RequestBuilder;
import com.taldezo.iam.oauth2.domain.service.client.resource.FailedResourceDataCollector;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2RemoteResource;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceDataCollector;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.RequiredArgsConstructor;
import lombok.Singular;
import lombok.val;

import org.apache.commons.lang3.StringUtils;

/**
 * Instances come only from the builder or same-package code. Resources are added one at a time
 * through the singular builder method; with none, a successful request returns the given collector
 * unchanged.
 */
@Builder
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class OAuth2ClientResourceRequestLogic {

	private final ELogger logger;
	private final HttpClient httpClientInstance;
	private final OAuth2ResourceRequestSecretProcessor secretProcessor;
	private final URI resourceURI;

	// Request method to perform the resource request
	private final OAuth2RequestBuilder requestMethod;

	/* Resource collection definition */
	@Singular
	private final List<OAuth2RemoteResource> resources;

	/**
	 * Makes a resource request with the given access token and collects the resource data according to the configuration.
	 *
	 * @param accessToken the access token to include in the request
	 * @param collector the data collector to collect the data from the resources
	 * @return the collector updated with all collected data in case of success, a failed collector if the resource request failed
	 */
	public OAuth2ResourceDataCollector collectResources(final AccessToken accessToken, OAuth2ResourceDataCollector collector) {
		// The endpoint is called once, and every configured resource is collected from that one
		// parsed response.
		val resourceData = executeResourceRequest(accessToken);

		if (resourceData.isPresent()) {
			for (val resource : resources) {
				// Resources are merged in list order, and each merge returns a new collector, so
				// the result must be reassigned.
				collector = collector.collectorWithMergedData(resource.collectResource(resourceData.get()));
				// Stops at the first resource that fails, so later resources are never collected
				// and the failing collector is returned.
				if (!collector.isSuccessful()) {
					this.logger.info("Unable to collect resource in resource request to '" + this.resourceURI.toString() + "'.");
					return collector;
				}
			}
			return collector;
		} else {
			// A failed request or unreadable body drops the collector passed in, so data it
			// already held is not carried into the result.
			return FailedResourceDataCollector.failedResourceDataCollector();
		}
	}

	/**
	 * Performs the resource request and returns the received response body parsed as JSON map.
	 *
	 * @param accessToken the access token to include in the request
	 * @return the parsed response in case of success or an empty optional if the request failed or the response could not be parsed
	 */
	private Optional<Map<String, Object>> executeResourceRequest(final AccessToken accessToken) {
		// Only FailureException is turned into an empty result; any other exception reaches the
		// caller.
		try {
			// build the request
			final HttpRequest resourceRequest = buildResourceRequest(accessToken);

			// perform the request
			this.logger.debug("Executing resource request to \"" + this.resourceURI.toString() + "\".");
			final HttpResponse resourceResponse = this.httpClientInstance.execute(resourceRequest);
			this.logger.debug("Resource response for request \"" + this.resourceURI.toString() + "\" received.");

			return parseResourceResponse(resourceResponse);
		} catch (final FailureException e) {
			this.logger.debug("OAuth 2.0 resource request failed. Cause: " + e.getMessage(), e);
			return Optional.empty();
		}
	}

	/**
	 * Creates a resource request to perform by adding the access token to the request.
	 *
	 * @param accessToken the access token to include in the request
	 * @return the resource request to perform
	 */
	private HttpRequest buildResourceRequest(final AccessToken accessToken) {
		// Fresh lists on every call, so the token is added only to this request; the secret
		// processor decides whether it goes in a parameter or a header.
		final List<HttpRequestParameter> params = new ArrayList<>();
		final List<HttpRequestHeader> headers = new ArrayList<>();

		this.secretProcessor.putAccessTokenInRequestData(accessToken, params, headers);

		return this.requestMethod.buildRequestWithParams(this.resourceURI, params, headers);
	}

	/**
	 * Parses the body of the given resource response as JSON map.
	 *
	 * @param resourceResponse the resource response to parse
	 * @return the parsed response in case of success or an empty optional if parsing the response body failed
	 */
	private Optional<Map<String, Object>> parseResourceResponse(final HttpResponse resourceResponse) {
		// An empty or whitespace-only body counts as a failure, the same as a body that is not a
		// JSON object.
		if (StringUtils.isBlank(resourceResponse.body())) {
			this.logger.info("Failed to parse resource response body.");
			return Optional.empty();
		}

		final String resourceJSON = resourceResponse.body();
		this.logger.debug("Received resource response: " + resourceJSON);

		final Optional<Map<String, Object>> optionalResponse = JsonCoding.tryMapFromJson(resourceJSON);

		if (optionalResponse.isEmpty()) {
			this.logger.info("Failed to parse resource response body.");
			return Optional.empty();
		}

		final Map<String, Object> response = optionalResponse.get();

		this.logger.debug("Resource response as JSON:\n" + JsonCoding.toPrettyJson(response));
		return Optional.of(response);
	}
}
