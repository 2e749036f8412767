/*
 * Builds RestRequests for the 2FA REST API, each carrying authentication headers computed from the
 * request itself. Every public method first calls futuraeRequestBuilder. That method takes the
 * current timestamp and computes a MAC over date, method, hostname, path and body with the API
 * key. It Base64-encodes "serviceId:mac" and puts the resulting headers on a fresh builder. The
 * public method then adds the HTTP method, accept and content-type headers, path, query values or
 * JSON body. POST and PUT sign the body as serialized by the local ObjectMapper. GET signs the
 * path with its query string appended.
 */
package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import static com.taldezo.iam.common.infrastructure.restclient.RestRequest.RestRequestMethod.DELETE;
import static com.taldezo.iam.common.infrastructure.restclient.RestRequest.RestRequestMethod.GET;
import static com.taldezo.iam.common.infrastructure.restclient.RestRequest.RestRequestMethod.POST;
import static com.taldezo.iam.common.infrastructure.restclient.RestRequest.RestRequestMethod.PUT;
import static jakarta.ws.rs.client.Entity.json;
import static jakarta.ws.rs.core.HttpHeaders.ACCEPT;
import static jakarta.ws.rs.core.HttpHeaders.CONTENT_TYPE;
import static jakarta.ws.rs.core.MediaType.APPLICATION_JSON;
import static jakarta.ws.rs.core.UriBuilder.fromPath;

import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest.RestRequestBuilder;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest.RestRequestMethod;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationData;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeAuthenticationHeaders;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeMacDigest;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.header.FuturaeRequestTimestampFormatter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.core.UriBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor_ = @Inject)
public final class FuturaeRequestFactory {
	/**
	 * Default-configured mapper, used only to produce the body string that goes into the MAC.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();
	@NonNull
	private final FuturaeAuthenticationData authenticationData;
	@NonNull
	private final TimeProvider timeProvider;

	/**
	 * The signed path is the bare path; a POST here never carries query values.
	 */
	public <T> RestRequest createPostRequest(final String path, final T bodyEntity) throws JsonProcessingException {
		// note the entity is used twice: once as string for the MAC and once as entity object
		return futuraeRequestBuilder(RestRequestMethod.POST, path, Optional.of(objectMapper.writeValueAsString(bodyEntity)))
				.method(POST)
				.header(ACCEPT, List.of(APPLICATION_JSON))
				.header(CONTENT_TYPE, List.of(APPLICATION_JSON))
				.path(path)
				.body(json(bodyEntity))
				.build();
	}

	/**
	 * An empty map makes toUri produce just the path, so the signed string has no "?" part.
	 */
	public RestRequest createGetRequest(final String path) {
		return createGetRequest(path, Collections.emptyMap());
	}

	/**
	 * toUri is used only for signing, while the builder receives path and queryParams separately.
	 * For path "/x" with {a=1}, the MAC covers "/x?a=1". The parameter order in the signed string
	 * follows the map's iteration order.
	 */
	public RestRequest createGetRequest(final String path, final Map<String, Object> queryParams) {
		return futuraeRequestBuilder(RestRequestMethod.GET, toUri(path, queryParams), Optional.empty())
				.method(GET)
				.header(ACCEPT, List.of(APPLICATION_JSON))
				.path(path)
				.queryValues(queryParams)
				.build();
	}

	public <T> RestRequest createPutRequest(final String path, final T bodyEntity) throws JsonProcessingException {
		// note the entity is used twice: once as string for the MAC and once as entity object
		return futuraeRequestBuilder(RestRequestMethod.PUT, path, Optional.of(objectMapper.writeValueAsString(bodyEntity)))
				.method(PUT)
				.header(ACCEPT, List.of(APPLICATION_JSON))
				.header(CONTENT_TYPE, List.of(APPLICATION_JSON))
				.path(path)
				.body(json(bodyEntity))
				.build();
	}

	/**
	 * Signed with an empty body, which leaves an empty line before the trailing newline in the MAC
	 * input.
	 */
	public RestRequest createDeleteRequest(final String path) {
		return futuraeRequestBuilder(DELETE, path, Optional.empty())
				.method(DELETE)
				.header(ACCEPT, List.of(APPLICATION_JSON))
				.path(path)
				.build();
	}

	private String toUri(final String path, final Map<String, Object> queryParams) {
		final UriBuilder uriBuilder = fromPath(path);
		// Each map value is passed as a single element of queryParam's varargs, giving one
		// "key=value" pair per entry.
		queryParams.forEach(uriBuilder::queryParam);

		return uriBuilder
				.build()
				.toString();
	}

	private RestRequestBuilder futuraeRequestBuilder(final RestRequestMethod method, final String path, final Optional<String> body) {
		// Authentication headers are computed before the builder exists, so the date and MAC are
		// fixed before any other header is added.
		final FuturaeAuthenticationHeaders authenticationHeaders = compute(method.getMethodName(), path, body);

		final RestRequestBuilder request = RestRequest.builder();
		authenticationHeaders.getHeaders().forEach((key, value) -> request.header(key, List.of(value)));

		return request;
	}

	/**
	 * Generate the date and MAC.
	 *
	 * @param httpMethod HTTP method
	 * @param path       request path
	 * @param body       the request body
	 * @return the calculated MAC and the date for which it was calculated
	 */
	private FuturaeAuthenticationHeaders compute(final String httpMethod, final String path, final Optional<String> body) {
		// The same formatted date goes into both the MAC input and the returned headers, so the
		// two always agree.
		final String formattedDate = new FuturaeRequestTimestampFormatter(timeProvider::getCurrentTime).createFormattedNewDate();
		final String macDigest = FuturaeMacDigest.computeMac(
				concatenateRequestComponents(formattedDate, httpMethod, path, body),
				authenticationData.getApiKey());
		// Joined as serviceId, a colon, then the MAC, and then Base64-encoded as UTF-8 bytes.
		final String rawAuthorizationValue = authenticationData.getServiceId() + ":" + macDigest;
		final String encodedAuthorizationValue = Base64Util.encodeToString(rawAuthorizationValue.getBytes(StandardCharsets.UTF_8));

		return new FuturaeAuthenticationHeaders(
				formattedDate,
				encodedAuthorizationValue);
	}

	private String concatenateRequestComponents(final String todaysFormattedDate,
	                                            final String method,
	                                            final String path,
	                                            final Optional<String> body) {
		// For a POST this yields "date\nPOST\nhost\n/path\n{json}\n". Without a body the fifth
		// component is the empty string, so the text ends in two newlines.
		return String.join(
				"\n",
				todaysFormattedDate,
				method,
				authenticationData.getHostname(),
				path,
				body.orElse(""))
				.concat("\n");
	}
}
