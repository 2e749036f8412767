/*
 * Keeps request and response charsets to UTF-8. The request filter rejects a request with 406 and
 * a JSON:API error document when its Accept-Charset header is present but neither mentions UTF-8
 * nor contains "*". The response filter appends charset=utf-8 to a Content-Type that has no
 * charset, except for the JSON:API media type. Both filters use stateless static helpers.
 */
package com.taldezo.iam.common.infrastructure.filter.general;

import ch.ergon.restal.jsonapi.document.error.ErrorData;
import ch.ergon.restal.jsonapi.document.error.ErrorDocument;

import com.taldezo.iam.common.infrastructure.logger.LogTypes;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.base.Strings;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * This filter restricts the accepted character set from the HTTP client to 'UTF-8'. This is done with the Accept-Charset header. If
 * a response has a media type without charset, the charset 'utf-8' is added to the Content-Type header.
 * <p>
 * Note: Responses with the JSON:API media type ('application/vnd.api+json') are left unchanged.
 */
@Provider
@Priority(FilterPriority.HEADERS_1)
public final class CharsetResponseFilter implements ContainerRequestFilter, ContainerResponseFilter {

	private static final ELogger LOG = ELoggerFactory.getLogger(CharsetResponseFilter.class);

	@Override
	public void filter(final ContainerRequestContext requestContext) {
		// An absent or empty Accept-Charset accepts anything. For example, "ISO-8859-1" is
		// rejected, while "iso-8859-1, UTF-8;q=0.5" and "*" pass.
		if (hasAcceptCharsetHeader(requestContext) && !acceptCharsetContains(requestContext, StandardCharsets.UTF_8)) {
			abortWithNotAcceptable(requestContext);
			// abortWith does not end the method, so the warning is still logged after the abort.
			LOG.warn(LogTypes.REQUEST_ERROR, "Accept-Charset does not contain UTF-8: " + requestContext.getHeaderString(HttpHeaders.ACCEPT_CHARSET));
		}
	}

	@Override
	public void filter(final ContainerRequestContext requestContext, final ContainerResponseContext responseContext) {
		final MediaType responseType = responseContext.getMediaType();
		// A null media type, for example on a response without an entity, is left unchanged, as is
		// any type that already has a charset.
		if (responseType != null && !hasCharset(responseType) && !isJsonApiMediaType(responseType)) {
			setCharset(responseContext, "utf-8");
		}
	}

	private static boolean isJsonApiMediaType(final MediaType responseType) {
		final MediaType jsonApiType = MediaType.valueOf("application/vnd.api+json");
		// Compares only type and subtype, ignoring case, so "application/vnd.api+json; ext=x" is
		// also exempt.
		return responseType.getType().equalsIgnoreCase(jsonApiType.getType()) && responseType.getSubtype().equalsIgnoreCase(jsonApiType.getSubtype());
	}

	private static void setCharset(final ContainerResponseContext responseContext, final String charset) {
		MediaType mediaType = responseContext.getMediaType();
		// withCharset keeps the other parameters, so "text/html" becomes
		// "text/html;charset=utf-8". putSingle then replaces any existing Content-Type value.
		mediaType = mediaType.withCharset(charset);
		responseContext.getHeaders().putSingle(HttpHeaders.CONTENT_TYPE, mediaType);
	}

	private static boolean hasCharset(final MediaType mediaType) {
		return mediaType.getParameters().containsKey(MediaType.CHARSET_PARAMETER);
	}

	private static boolean hasAcceptCharsetHeader(final ContainerRequestContext requestContext) {
		return hasHeader(requestContext, HttpHeaders.ACCEPT_CHARSET);
	}

	private static boolean acceptCharsetContains(final ContainerRequestContext requestContext, final Charset charset) {
		return headerContains(requestContext, HttpHeaders.ACCEPT_CHARSET, charset.name());
	}

	private static boolean hasHeader(final ContainerRequestContext requestContext, final String header) {
		// A header that is present but empty counts as absent.
		return !Strings.isNullOrEmpty(requestContext.getHeaderString(header));
	}

	private static boolean headerContains(final ContainerRequestContext requestContext, final String header, final String value) {
		final String headerValue = requestContext.getHeaderString(header);
		// A plain case-insensitive substring test with no parsing of q-values. Any "*" anywhere in
		// the value also accepts. Only called after hasHeader has confirmed the value is
		// non-empty.
		return org.apache.commons.lang3.Strings.CI.contains(headerValue, value) || headerValue.contains("*");
	}

	private static void abortWithNotAcceptable(final ContainerRequestContext requestContext) {
		requestContext.abortWith(Response.status(Response.Status.NOT_ACCEPTABLE).entity(createError()).build());
	}

	private static ErrorDocument createError() {
		// The client sees only a fixed title and a pointer to the server log. The offending header
		// value goes only to the server log.
		final ErrorData errorData = ErrorData.builder().title("Unsupported charset in Accept-Charset header").detail("Please check the server log file for details").build();
		return new ErrorDocument(new ErrorData[]{errorData});
	}
}
