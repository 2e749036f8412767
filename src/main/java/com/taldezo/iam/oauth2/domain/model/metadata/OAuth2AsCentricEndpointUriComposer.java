/*
 * Derives all endpoint URIs of an authorization-server-centric provider from one REST base URI.
 * The factory matches that URI with a regex, splitting it into a prefix and a server id. From
 * those two parts it builds three bases: a servlet base, a REST base and a client-registration
 * URI. The endpoint getters append a fixed segment to either the servlet base or the REST base.
 */
package com.taldezo.iam.oauth2.domain.model.metadata;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Composer of the endpoint URI's for the `AS-centric` provider configurations (Authorization Server as the Entry/Context point)
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OAuth2AsCentricEndpointUriComposer implements OAuth2EndpointUriComposer {

	/**
	 * Group 1 is everything before /rest/oauth2/authorization-servers/, and group 2 is the single
	 * path segment after it. A trailing slash is optional.
	 */
	private static final Pattern PROVIDER_URI_PATTERN =
		Pattern.compile("^(.*)/rest/oauth2/authorization-servers/([^/]+)/?$");

	private final URI servletBaseUri; // e.g. http://localhost:8090/as/oauth2/v3/operator
	private final URI oauth2RestBaseUri; // e.g. http://localhost:8090/as/rest/oauth2/authorization-servers/operator
	private final URI oauth2DynamicClientRegistrationUri; // e.g. http://localhost:8090/as/rest/public/tech-client-registration/oauth2/operator/register

	public static OAuth2AsCentricEndpointUriComposer asCentricEndpointUriComposer(URI providerBaseUri) {
		Matcher matcher = PROVIDER_URI_PATTERN.matcher(providerBaseUri.toString());
		// Any other URI shape is rejected here with a ViolationException, so no instance can be
		// created from it.
		ViolationException.checkTrue(matcher.matches(), "Cannot derive provider URI from metadata/discovery endpoint request: " + providerBaseUri);
		URI servletBaseUri = URI.create(matcher.replaceFirst("$1/oauth2/v3/$2"));
		URI oauth2RestBaseUri = URI.create(matcher.replaceFirst("$1/rest/oauth2/authorization-servers/$2"));
		URI oauth2DynamicClientRegistrationUri = URI.create(matcher.replaceFirst("$1/rest/public/tech-client-registration/oauth2/$2/register"));
		return new OAuth2AsCentricEndpointUriComposer(servletBaseUri, oauth2RestBaseUri, oauth2DynamicClientRegistrationUri);
	}

	@Override
	public URI providerBaseURI() {
		return oauth2RestBaseUri;
	}

	@Override
	public URI registrationEndpointURI() {
		return oauth2DynamicClientRegistrationUri;
	}

	@Override
	public URI jwksURI() {
		return oAuth2RestEndpointURI("jwks");
	}

	@Override
	public URI authorizationEndpointURI() {
		return servletUri("authorize");
	}

	@Override
	public URI tokenEndpointURI() {
		return oAuth2RestEndpointURI("token");
	}

	@Override
	public URI pushedAuthorizationRequestURI() {
		return oAuth2RestEndpointURI("par");
	}

	@Override
	public URI revocationEndpointURI() {
		return oAuth2RestEndpointURI("revoke");
	}

	@Override
	public URI introspectionEndpointURI() {
		return oAuth2RestEndpointURI("introspect");
	}

	@Override
	public URI userInfoEndpointURI() {
		return oAuth2RestEndpointURI("userinfo");
	}

	@Override
	public URI checkSessionIframeURI() {
		return servletUri("check-session");
	}

	private URI servletUri(String path) {
		// Appending "/" makes resolve add the segment instead of replacing the last one. Without
		// it, .../operator resolved with "authorize" would become .../v3/authorize.
		return servletBaseUri.resolve(servletBaseUri.getPath() + "/").normalize().resolve(path);
	}

	private URI oAuth2RestEndpointURI(String resourcePath) {
		return oauth2RestBaseUri.resolve(oauth2RestBaseUri.getPath() + "/").normalize().resolve(resourcePath);
	}
}
