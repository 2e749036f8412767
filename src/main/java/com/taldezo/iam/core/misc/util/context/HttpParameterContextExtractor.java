/*
 * Maps the value of one named request parameter to a configuration context. The patterns are tried
 * in list order, and the first one matching the whole value decides. If there is no request, the
 * parameter is absent or no pattern matches, the result is the fallback context. With no fallback
 * configured, the result is an empty Optional, which lets a combining extractor move on to the
 * next extractor.
 */
package com.taldezo.iam.core.misc.util.context;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

/**
 * Uses HTTP parameters to determine the configuration context.
 */
@Plugin(description = """
			A context extractor that matches against an HTTP query parameter in the request and
			compares the parameter value with a list of patterns. The first matching pattern defines the
			resulting context.
			<p>
			Notices:<br>
			<ol>
			<li>This extractor matches on any request to the UI application (/ui/app/*) but not other (usually static) /ui resources</li>
			<li>Most REST requests are POST requests and usually do not contain any query parameters.
				This context extractor can <i>not</i> analyze the contents of the POST requests</li>
			<li>Only for legacy servlets (e.g. Cronto Servlets), this extractor also matches on form POST parameters</li>
			</ol>
			</p>
			""",
		displayName = "HTTP Query Parameter Context Extractor")
@Builder
@NoArgsConstructor
@AllArgsConstructor	// required for @Builder
public class HttpParameterContextExtractor implements ContextExtractor {

	/**
	 * Passed directly to request.getParameter. A name spelled with different case in the request
	 * is treated as absent, and the fallback is used.
	 */
	@StringProperty(
			displayName = "HTTP Parameter Name",
			description = "The name of the HTTP parameter. " +
					"The name is case sensitive, i.e. parameters match this name only if case is identical. " +
					"If more than one parameter in the request matches, the result is undefined.",
			optional = false,
			exampleValues = {"USERNAME", "MANDATE"}
	)
	private String httpParameterName;

	/**
	 * Converted once per call and returned on every path except a pattern match.
	 */
	@StringProperty(
			description = "Name of the context to be used if it cannot be determined by the HTTP parameter.<br>" +
					FALLBACK_CONTEXT_DEFAULT_CONTEXT_DESCRIPTION,
			optional = true,
			exampleValues = {"CTX1", "EXT", "[DEFAULT]"}
	)
	private String fallbackContext;

	/**
	 * The order of the list decides ties. For example, with ".*lie" before ".*e", the value
	 * "julie" gets the context of ".*lie".
	 */
	@PluginListProperty(
			description = "Defines a list of mappings from regular expressions to configuration contexts. " +
					"The regular expressions are matched against the parameter value. " +
					"If it matches, the corresponding configuration context is used and no further patterns considered (thus the first match wins).",
			optional = false
	)
	private List<ContextPatternForHttpParameterContextExtractor> parameters;


	@Override
	public Optional<ConfigurationContext> getContext(HttpServletRequest request) {
		// A null fallbackContext makes this empty rather than the default context.
		Optional<ConfigurationContext> context = Optional.ofNullable(fallbackContext).map(ConfigurationContext::configurationContext);
		// A null request is accepted and yields the fallback instead of failing on getParameter.
		if (request == null) {
			return context;
		}
		String paramValue = request.getParameter(httpParameterName);
		// A missing parameter falls back, but an empty value "" still goes through the patterns,
		// so a pattern such as ".*" would match it.
		if (paramValue == null) {
			return context;
		}
		// matches() requires the whole value to match, so a pattern that matches only a substring
		// does not select its context.
		for (ContextPatternForHttpParameterContextExtractor parameter : parameters) {
			if (parameter.getPattern().matcher(paramValue).matches()) {
				return Optional.of(ConfigurationContext.configurationContext(parameter.getConfigurationContext()));
			}
		}
		// An empty pattern list also ends here, so the result is the fallback.
		return context;
	}
}
