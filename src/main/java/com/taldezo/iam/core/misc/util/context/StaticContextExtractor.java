/*
 * A plugin context extractor that ignores the request and wraps the single configured
 * staticContext string in a ConfigurationContext on every call.
 */
package com.taldezo.iam.core.misc.util.context;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Simple context extractor that always returns the configured context.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class StaticContextExtractor implements ContextExtractor {

	/**
	 * This is optional, so it may be null or empty. It is passed unchanged to
	 * ConfigurationContext.configurationContext, which decides what such a value yields.
	 */
	@StringProperty(description = "The static context of this context extractor. If left empty, the default context is used.",
			optional = true,
			exampleValues = {"CTX1", "EXT"})
	private String staticContext;

	@Override
	public Optional<ConfigurationContext> getContext(HttpServletRequest request) {
		// Unlike the no-context extractor, this result is built on every call, even when
		// staticContext is unset.
		return Optional.of(ConfigurationContext.configurationContext(staticContext));
	}
}
