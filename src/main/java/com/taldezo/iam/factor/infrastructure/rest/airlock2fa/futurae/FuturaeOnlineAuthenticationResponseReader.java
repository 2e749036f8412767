package com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae;

import static com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeResponseReader.readResponse;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.infrastructure.restclient.RestRequest;
import com.taldezo.iam.common.infrastructure.restclient.RestResponse;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.function.Function;

import lombok.Data;

/**
 * Picks one of two readers for a response by pre-parsing only its result and session_id fields.
 * Exactly one of them must be set.
 */
public class FuturaeOnlineAuthenticationResponseReader<T> implements Function<RestResponse, T> {
	private final RestRequest request;
	private final Function<RestResponse, T> immediateResponseReader;
	private final Function<RestResponse, T> deferredResponseReader;

	/**
	 * Construct a new FuturaeOnlineAuthenticationResponseReader.
	 *
	 * This reader is able to test whether a Futurae response can be read
	 * immediately or postponed.
	 *
	 * It does so by inspecting the top-level fields of the response.
	 * If the result is set, the response is read immediately; if the session ID
	 * is set, it is read by the deferred reader.
	 */
	public FuturaeOnlineAuthenticationResponseReader(final RestRequest request,
	                                                 final Function<RestResponse, T> immediateResponseReader,
	                                                 final Function<RestResponse, T> deferredResponseReader) {
		this.request = request;
		this.immediateResponseReader = Objects.requireNonNull(immediateResponseReader);
		this.deferredResponseReader = Objects.requireNonNull(deferredResponseReader);
	}

	@Override
	public T apply(final RestResponse response) {
		// Closes the response once the chosen reader returns or throws, so neither reader should
		// hold on to it.
		try (response) {
			// Buffering lets the entity be read twice, first for the pre-parse and then by the
			// chosen reader.
			response.response().bufferEntity();

			// An empty read result fails here before any reader is called.
			final var preParsingResponse = readResponse(response, FuturaePreParsingResponse.class, request)
					.orElseThrow(FailureException::new);

			if (isImmediateResponse(preParsingResponse)) {
				return immediateResponseReader.apply(response);
			} else {
				return deferredResponseReader.apply(response);
			}
		}
	}

	/**
	 * A set result means the response is read immediately. A set session ID means it goes to the
	 * deferred reader.
	 */
	private boolean isImmediateResponse(final FuturaePreParsingResponse response) {
		ensureExactlyOneFieldNonNull(response);

		return response.result != null;
	}

	private void ensureExactlyOneFieldNonNull(final FuturaePreParsingResponse response) {
		if (response.result == null && response.sessionId == null) {
			throw new FailureException("Either result or sessionId needs to be set, but both were null.");
		} else if (response.result != null && response.sessionId != null) {
			throw new FailureException("Either result or sessionId needs to be set, but both were set.");
		}
	}

	/**
	 * Unknown properties are ignored, so only these two fields affect the decision.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	@Data
	private static class FuturaePreParsingResponse {
		@Nullable
		private String result;
		@Nullable
		@JsonProperty("session_id")
		private String sessionId;
	}
}
