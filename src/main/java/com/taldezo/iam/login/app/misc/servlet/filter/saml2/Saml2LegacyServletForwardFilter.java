/*
 * Forwards requests on old SAML2 servlet paths to the matching JAX-RS endpoints with a server-side
 * forward. doFilter checks a fixed list of forwarders in order. The first forwarder whose legacy
 * path matches builds the target URI, and the request is dispatched there instead of continuing
 * down the chain. A forwarder appends /metaAlias/<alias> to its base URI when its
 * MetaAliasSupplier yields an alias. For /SPAcs the alias falls back to the first hosted service
 * provider when the path has none. Requests that match no entry pass through unchanged.
 */
package com.taldezo.iam.login.app.misc.servlet.filter.saml2;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.ServletUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.saml2.domain.model.logging.Saml2LogTypes;
import com.taldezo.iam.saml2.infrastructure.idp.Saml2IdpJerseyUrls;
import com.taldezo.iam.saml2.infrastructure.sp.Saml2SpJerseyUrls;
import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.meta.SAML2MetaManager;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Optional;

/**
 * Handles all *legacy* servlet based SAML2 URLs and forwards them to the equivalent JAX-RS endpoint.
 * <p/>
 * The metaAlias is sometimes provided in the request path in the form of {@code /SSORedirect/metaAlias/MY_META_ALIAS}. In such cases, the metaAlias
 * is extracted from the request. For the SP assertion consumer service without a metaAlias in the path, the 'first' configured metaAlias is assumed.
 */
public final class Saml2LegacyServletForwardFilter implements Filter {

	private static final ELogger LOG = ELoggerFactory.getLogger(Saml2LegacyServletForwardFilter.class);

	/**
	 * No legacy path here equals another or is another plus a slash, so at most one entry matches
	 * a path. Only /SPAcs falls back to a configured alias when its path carries none; the others
	 * then forward to the bare base URI.
	 */
	private static final List<LegacyServletForwarder> LEGACY_SERVLET_FORWARDERS = List.of(
	    new LegacyServletForwarderWithMetaAliasFromRequestUri("/SSOPOST", Saml2IdpJerseyUrls.SSO_URI.uriWithLeadingSlash()),
	    new LegacyServletForwarderWithMetaAliasFromRequestUri("/SSORedirect", Saml2IdpJerseyUrls.SSO_URI.uriWithLeadingSlash()),
	    new LegacyServletForwarderWithMetaAliasFromRequestUri("/IDPSloRedirect", Saml2IdpJerseyUrls.SLO_URI.uriWithLeadingSlash()),
	    new LegacyServletForwarderWithMetaAliasFromRequestUri("/ArtifactResolver", Saml2IdpJerseyUrls.ARTIFACT_RESOLUTION_URI.uriWithLeadingSlash()),
	    new LegacyServletForwarderWithMetaAliasFromRequestUri("/SPSloResponder", Saml2SpJerseyUrls.SLO_URI.uriWithLeadingSlash()),
	    new LegacyServletForwarderWithFirstConfiguredMetaAlias("/SPAcs", Saml2SpJerseyUrls.SSO_URI.uriWithLeadingSlash()));

	@Override
	public void init(FilterConfig filterConfig) {
		// nothing to do
	}

	@SuppressFBWarnings("BC_UNCONFIRMED_CAST")
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// The stream is lazy, so buildForwardUri runs only for the first matching forwarder. The
		// casts throw ClassCastException for non-HTTP requests.
		Optional<URI> forwardUri = LEGACY_SERVLET_FORWARDERS.stream()
		    .filter(forwarder -> forwarder.redirectRequired((HttpServletRequest) request))
		    .map((forwarder) -> forwarder.buildForwardUri((HttpServletRequest) request))
		    .findFirst();

		// chain.doFilter is not called for a forwarded request, so the remaining chain does not
		// run for the legacy path.
		if (forwardUri.isPresent()) {
			forward(forwardUri.get(), (HttpServletRequest) request, (HttpServletResponse) response);
		} else {
			chain.doFilter(request, response);
		}
	}

	@Override
	public void destroy() {
		// nothing to do
	}

	@SuppressFBWarnings(value = "REQUESTDISPATCHER_FILE_DISCLOSURE", justification = "Forward URI is sanitized by restrictive pattern META_ALIAS_PATTERN")
	private void forward(URI forwardUri, HttpServletRequest request, HttpServletResponse response) throws ServletException {
		try {
			LOG.debug("Redirecting legacy SAML2 servlet request " + LogUtil.logSafeQuote(ServletUtils.getPath(request)) + " to " + LogUtil.logSafeQuote(forwardUri));
			// A dispatcher path starting with a slash is resolved against the context root. The
			// same request and response objects are handed on, so parameters and body stay
			// available. An IOException is rethrown as FailureException, while ServletException
			// propagates.
			request.getRequestDispatcher(forwardUri.toASCIIString()).forward(request, response);
		} catch (IOException e) {
			LOG.error(Saml2LogTypes.FEDERATION_LIBRARY_MESSAGE, "Error while forwarding to flow endpoint", e);
			throw new FailureException(e);
		}
	}

	/**
	 * Pairs a legacy servlet path with its JAX-RS base URI and a strategy for finding the
	 * metaAlias. Instances live in the static list and are shared by all requests.
	 */
	private static class LegacyServletForwarder {

		private final String legacyPath;
		private final MetaAliasSupplier metaAliasSupplier;
		private final URI baseForwardUri;

		boolean redirectRequired(HttpServletRequest req) {
			// Matches the exact path or any path below it: with "/SPAcs", both "/SPAcs" and
			// "/SPAcs/metaAlias/sp1" match, but "/SPAcsX" does not.
			return ServletUtils.getPath(req).equals(legacyPath) || ServletUtils.getPath(req).startsWith(legacyPath + "/");
		}

		URI buildForwardUri(HttpServletRequest request) {
			UriBuilder uriBuilder = UriBuilder.fromUri(baseForwardUri);
			// Without an alias the base URI is used unchanged. Otherwise the alias is URL-encoded
			// as one path segment, so alias sp1 turns the base URI into base + /metaAlias/sp1.
			metaAliasSupplier.metaAlias(request)
			    .ifPresent(metaAlias -> uriBuilder.path("metaAlias").path(UrlUtils.urlEncodePathSegment(metaAlias)));
			return uriBuilder.build();
		}

		@SuppressFBWarnings(justification = "generated code")
		public LegacyServletForwarder(String legacyPath, URI baseForwardUri, MetaAliasSupplier metaAliasSupplier) {
			this.legacyPath = legacyPath;
			this.baseForwardUri = baseForwardUri;
			this.metaAliasSupplier = metaAliasSupplier;
		}

	}

	private static final class LegacyServletForwarderWithMetaAliasFromRequestUri extends LegacyServletForwarder {

		public LegacyServletForwarderWithMetaAliasFromRequestUri(String legacyPath, URI baseForwardUri) {
			super(legacyPath, baseForwardUri, new MetaAliasFromRequestUriSupplier());
		}

	}

	private static final class LegacyServletForwarderWithFirstConfiguredMetaAlias extends LegacyServletForwarder {

		public LegacyServletForwarderWithFirstConfiguredMetaAlias(String legacyPath, URI baseForwardUri) {
			// The method reference is invoked only when a /SPAcs request has no alias in its path.
			// Metadata is therefore read per such request, not when the static list is built.
			super(legacyPath, baseForwardUri, new FirstConfiguredMetaAliasSupplier(LegacyServletForwarderWithFirstConfiguredMetaAlias::configuredMetaAliases));
		}

		private static List<String> configuredMetaAliases() {
			try {
				// Lists the aliases of all hosted service providers in realm "/". A
				// SAML2MetaException becomes a FailureException that carries the original message.
				return new SAML2MetaManager().getAllHostedServiceProviderMetaAliases("/");
			} catch (SAML2MetaException e) {
				throw new FailureException("Error while reading metadata: " + e.getMessage(), e);
			}
		}

	}

}
