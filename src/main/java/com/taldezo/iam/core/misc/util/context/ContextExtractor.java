package com.taldezo.iam.core.misc.util.context;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

/**
 * Extracts context from an HTTP request.
 */
public interface ContextExtractor {

	/**
	 * General description for fallbackContext property; to be used by context extractor.
	 */
	String FALLBACK_CONTEXT_DEFAULT_CONTEXT_DESCRIPTION =
			"Leave empty to implicitly use the <i>default</i> context. If this plugin is used within a \"Combining Context Extractor\", " +
					"use \"[DEFAULT]\" to explicitly return the default context if necessary.";

	/**
	 * Extracts the configuration context from the given request.
	 *
	 * @param request the HTTP Servlet request
	 * @return extracted configuration context. Must not return null. {@linkplain Optional#empty()} represents no context. a
	 *         {@linkplain Optional} containing {@linkplain ConfigurationContext#defaultContext()} represents the default context.
	 */
	Optional<ConfigurationContext> getContext(HttpServletRequest request);
}
