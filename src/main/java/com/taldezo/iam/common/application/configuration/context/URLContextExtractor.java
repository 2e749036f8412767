/*
 * Picks a configuration context for an HTTP request by building a URL string from the request and
 * matching it against the configured regular expressions. getContext works out the fallback first
 * and returns it for a null request or an empty URL; otherwise it passes the URL to
 * configurationContextFromUrlMapping. extractUrlFromRequest chooses where the URL comes from by
 * the runtime type of gateway: Airlock Gateway environment cookies, an Airlock Microgateway
 * header, or the servlet request itself. The nested RequestUri holds an optional host and path and
 * joins them only when useVirtualHost is set.
 */
package com.taldezo.iam.common.application.configuration.context;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig;
import com.taldezo.iam.common.domain.model.gateway.WafSettings;
import com.taldezo.iam.common.domain.model.request.RequestUrl;
import com.taldezo.iam.common.domain.model.request.VirtualHostName;
import com.taldezo.iam.common.infrastructure.request.AirlockEnvCookiesInformationServiceImpl;
import com.taldezo.iam.common.infrastructure.request.HttpRequestUrlExtractorImpl;
import com.taldezo.iam.core.application.configuration.waf.AirlockGatewayConfig;
import com.taldezo.iam.core.application.configuration.waf.GatewayConfig;
import com.taldezo.iam.core.misc.util.context.ContextExtractor;
import com.taldezo.iam.core.misc.util.context.ContextPattern;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

@Plugin(displayName = "URL Context Extractor", description =
		"<p>Configures request URI to context mappings. If the request URI does not match, the fallback context is used.</p>"
				+ "<p>The matching is performed against the part of the request URI after the protocol or after the host (depending on the configuration).</p>"
				+ "<p><b>Example:</b> If the request URL is \"https://host/some/path\" then the considered path is \"host/some/path\" (if \"Use Virtual Host\" is enabled) or \"/some/path\" otherwise.</p>"
				+ "To determine the request URI behind a gateway, Airlock IAM requires one of these gateway settings:"
				+ "<ul>"
				+ "<li>Airlock Gateway (WAF): Verify that \"Environment Cookies\" are activated on all Loginapp mappings and that the environment cookie prefix is the same in the Airlock Gateway and Airlock IAM. The URL parts are sent by the WAF in the <code>HTTPS</code>, <code>SERVER_NAME</code>, <code>SERVER_REQUEST</code> and <code>SERVER_PORT</code> cookies (with respect to the configured prefix)</li>"
				+ "<li>Airlock Microgateway: Make sure to extract the request URI in Airlock Microgateway Settings.</li>"
				+ "</ul>"
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class URLContextExtractor implements ContextExtractor {

	private static final ELogger LOG = ELoggerFactory.getLogger(URLContextExtractor.class);

	/**
	 * Tried in list order and the first full match wins, so a broad pattern placed before a narrow
	 * one hides the narrow one.
	 */
	@PluginListProperty(description = "Defines a list of regular expressions matched against the request to determine the configuration contexts.", optional = false)
	private List<ContextPattern> mappings;

	@BooleanProperty(description = "Also include the host name in the URL being matched." +
			"\n" + "<p>If disabled, the Mappings only match against the path of the request URL, for example <code>/auth/</code><br>" + "\n" +
			"If enabled, the Mappings match against the host name and path, for example <code>www.server.com/auth/</code></p>", optional = true, defaultValue = "false")
	private boolean useVirtualHost;

	/**
	 * A null value gives an empty Optional from getContext; any other value is turned into a
	 * context by name.
	 */
	@StringProperty(description = "Name of the context to be used if none of the mappings match."
			+ "<br>Leave empty to implicitly use the <i>default</i> context. If this plugin is used within a \"Combining Context Extractor\", use \"[DEFAULT]\" to explicitly return the default context if necessary.", optional = true, exampleValues = {
			"CTX1", "EXT", "[DEFAULT]"})
	private String fallbackContext;

	/**
	 * Only AirlockGatewayConfig and AirlockMicrogatewayConfig are recognised; null or any other
	 * type makes extraction read the servlet request directly.
	 */
	@PluginProperty(description = "Settings regarding an Airlock Gateway or Airlock Microgateway reverse proxy placed in front of Airlock IAM."
			+ "<p>The request URI is extracted differently from the request based on this configuration:<ul>"
			+ "<li>Airlock Gateway (WAF): request URI is extracted from the environment cookie</li>"
			+ "<li>Airlock Microgateway: request URI is extracted from the configured header</li>"
			+ "<li>When no gateway is configured, the request URI is used</li>"
			+ "</ul></p>", optional = true)
	private GatewayConfig gateway;
	@Override
	public Optional<ConfigurationContext> getContext(HttpServletRequest request) {
		// Computed once and handed down, so every exit path (null request, no URL, no match)
		// returns the same fallback value.
		Optional<ConfigurationContext> fallbackConfigurationContext = Optional.ofNullable(fallbackContext).map(ConfigurationContext::configurationContext);
		if (request == null) {
			LOG.debug("Returning %s because the request is null.".formatted(fallbackContextDescription(fallbackConfigurationContext)));
			return fallbackConfigurationContext;
		}
		// Empty when the path is missing and useVirtualHost is false, or when both host and path
		// are missing and it is true.
		Optional<String> requestUrl = extractUrlFromRequest(request).getRequestUrl(useVirtualHost);
		if (requestUrl.isEmpty()) {
			LOG.debug("Returning %s because the request URI could not be determined.".formatted(fallbackContextDescription(fallbackConfigurationContext)));
			return fallbackConfigurationContext;
		}

		return configurationContextFromUrlMapping(requestUrl.get(), fallbackConfigurationContext);
	}

	private RequestUri extractUrlFromRequest(HttpServletRequest request) {
		// The instanceof checks run in this order, and each branch returns, so only one source is
		// ever used for a request.
		if(gateway instanceof AirlockGatewayConfig airlockGatewayConfig) {
			// Wrapped in an Optional because the cookie service takes a supplier of Optional
			// settings; the map always runs, since airlockGatewayConfig is not null here.
			Optional<WafSettings> wafConfig = Optional.of(airlockGatewayConfig)
					.map(c -> WafSettings.builder(c.getControlCookieName(), c.getEnvironmentCookiePrefix()).build());
			LOG.debug("Determine configuration context based on request URI - trying to extract URI from Airlock Gateway environment cookies.");
			AirlockEnvCookiesInformationServiceImpl service = new AirlockEnvCookiesInformationServiceImpl(() -> wafConfig, () -> request);
			RequestUri.RequestUriBuilder requestUriBuilder = RequestUri.builder();
			// Only the path of the cookie-derived URI is kept; if a cookie is missing the matching
			// builder field stays null, and RequestUri reports it as absent.
			service.getRequestUrl().ifPresent(uri ->
				requestUriBuilder.uriPath(uri.getUri().getPath())
			);
			service.getVirtualHostName().ifPresent(host ->
					requestUriBuilder.virtualHostName(new VirtualHostName(host.name()))
			);
            return requestUriBuilder.build();
		}
		// If the header yields no URL, an empty RequestUri is returned, so getRequestUrl is empty
		// and getContext falls back.
		if(gateway instanceof AirlockMicrogatewayConfig airlockMicrogatewayConfig) {
			LOG.debug(String.format("Determine configuration context based on request URI - trying to extract URL from Airlock Microgateway header %s.",
					LogUtil.logSafeQuote(airlockMicrogatewayConfig.getRequestUrlExtractor().getHttpHeaderName())));
			return new HttpRequestUrlExtractorImpl(airlockMicrogatewayConfig.getRequestUrlExtractor(), () -> request)
					.getRequestUrl()
					.map(URLContextExtractor::microgatewayToRequestUri)
					.orElse(RequestUri.builder().build());
		}
		LOG.debug("Determine configuration context based on request URI - no gateway configuration - extract URI from request.");
		return noGatewayToRequestUri(request);
	}

	private static RequestUri microgatewayToRequestUri(RequestUrl request){
		// Host and path both come from the URI built from the configured header.
		VirtualHostName virtualHostName = new VirtualHostName(request.getUri().getHost());
		String requestUri = request.getUri().getPath();
		return new RequestUri(virtualHostName, requestUri);
	}

	private static RequestUri noGatewayToRequestUri(HttpServletRequest request){
		// getServerName reflects the host the client addressed, and getRequestURI is the path
		// without the query string.
		VirtualHostName virtualHostName = new VirtualHostName(request.getServerName());
		String requestUri = request.getRequestURI();
		return new RequestUri(virtualHostName, requestUri);
	}

	/**
	 * Uses matches(), so the pattern must cover the whole string: "/auth/.*" matches "/auth/login"
	 * but not "/app/auth/login".
	 */
	private Optional<ConfigurationContext> configurationContextFromUrlMapping(String url, Optional<ConfigurationContext> fallbackConfigurationContext) {
		for (ContextPattern pattern : mappings) {
			if (pattern.getPattern().matcher(url).matches()) {
				String currentContext = pattern.getConfigurationContext();
				LOG.debug("Returning configuration context \"%s\" because request URI %s matches the configured mapping.".formatted(currentContext, LogUtil.logSafeQuote(url)));
				return Optional.of(ConfigurationContext.configurationContext(currentContext));
			}
		}
		LOG.debug("Returning %s because the request URI %s did not match any mapping.".formatted(fallbackContextDescription(fallbackConfigurationContext), LogUtil.logSafeQuote(url)));

		return fallbackConfigurationContext;
	}

	/**
	 * Used only to word the debug messages, so an empty fallback reads as "no configuration
	 * context".
	 */
	private static String fallbackContextDescription(Optional<ConfigurationContext> fallbackContext) {
		if (fallbackContext.isEmpty()) {
			return "no configuration context";
		}
		return "fallback configuration context " + LogUtil.quote(fallbackContext.get().toString());
	}

	/**
	 * Holds the host and path as nullable fields and exposes them only as Optionals, so callers
	 * never see null.
	 */
	@Builder
	@AllArgsConstructor
	static final class RequestUri {

		private final VirtualHostName virtualHostName;
		private final String uriPath;

		public Optional<VirtualHostName> virtualHostName() {
			return Optional.ofNullable(virtualHostName);
		}

		public Optional<String> uriPath() {
			return Optional.ofNullable(uriPath);
		}

		/**
		 * With useVirtualHost true, host "h" and path "/p" give "h/p"; host only gives "h"; path
		 * only gives "/p"; neither gives empty. With it false, only the path is returned, whatever
		 * the host.
		 */
		public Optional<String> getRequestUrl(boolean useVirtualHost) {
			Optional<String> path = uriPath();
			if (useVirtualHost) {
				Optional<VirtualHostName> vHostName = virtualHostName();

				if (vHostName.isPresent() && path.isPresent()) {
					return Optional.of(vHostName.get().name() + path.get());
				}

				// Reached when at most one part is present: the host alone is preferred, otherwise
				// the path alone.
				return vHostName.map(VirtualHostName::name).or(this::uriPath);
			} else {
				return path;
			}
		}
	}
}
