package com.taldezo.iam.oauth2.domain.service.metadata;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.Strings;

/**
 * Converts a metadata request {@link URI URI} to the corresponding
 * provider {@link URI URI} if and only if the metadata request {@code URI}
 * is generated according to RFC 8615.
 * <p>
 * Supported request formats:
 * <ol>
 *     <li>Service Accounts: {@code https://as.example/s1/.well-known/openid-configuration}</li>
 *     <li>Multi-Realm: {@code https://as.example/.well-known/openid-configuration/r1}</li>
 *     <li>Combination of the two: {@code https://as.example/s1/.well-known/openid-configuration/r1}</li>
 * </ol>
 */
public final class OAuth2MetadataRequestUriToProviderUriConverter {

	public static final String DISCOVERY_RESOURCE_PATH = ".well-known/openid-configuration";
	public static final String METADATA_RESOURCE_PATH = ".well-known/oauth-authorization-server";
	private static final String WELL_KNOWN_URI_STRING_PATTERN = Pattern.quote("/" + DISCOVERY_RESOURCE_PATH) + "|" + Pattern.quote("/" + METADATA_RESOURCE_PATH);
	/**
	 * Group 1 is everything before the well-known segment, and group 3 is an optional suffix
	 * starting with "/". The whole string must match, so anything directly after the segment other
	 * than "/" (for example "?x") is rejected. Because group 1 is greedy, the last occurrence of
	 * the segment is the one removed.
	 */
	private static final Pattern METADATA_REQUEST_URL_PATTERN = Pattern.compile("^(.*)(" + WELL_KNOWN_URI_STRING_PATTERN + ")(/.*)?$");

	private OAuth2MetadataRequestUriToProviderUriConverter() {
	}

	/**
	 * Converts the give metadata request url to the corresponding provider url according to RFC 8615.
	 * Currently, both URLs are the same, except that the provider url does not contain "/.well-known/openid-configuration".
	 *
	 * @param requestUri the metadata url
	 * @return the provider url which is the base url of all other oauth2 endpoints
	 * @throws ViolationException the given metadata url does not conform RFC 8615
	 */
	public static URI convert(URI requestUri) {
		//identify the relevant part of the url via a regex defining the allowed formats.
		Matcher matcher = METADATA_REQUEST_URL_PATTERN.matcher(requestUri.toString());

		//fails unless the url matches one of the allowed formats
		ViolationException.checkTrue(matcher.matches(), "Invalid metadata/discovery endpoint request");

		//replace the path containing the .well-known with nothing...and perhaps remove a trailing slash
		String result = matcher.replaceFirst("$1$3");
		return URI.create(stripTrailingSlash(result));
	}

	private static String stripTrailingSlash(String uri) {
		return Strings.CS.removeEnd(uri, "/");
	}

}
