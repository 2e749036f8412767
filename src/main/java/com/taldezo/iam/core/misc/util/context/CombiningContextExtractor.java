/*
 * Chains context extractors so that the first one returning any context decides the result, even
 * when that context is the default one. The list is asked in order for each request, and later
 * extractors are not called once one answers. The optional fallback name is used only when every
 * extractor returns empty. It is built with Lombok and configured as a plugin.
 */
package com.taldezo.iam.core.misc.util.context;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.framework.misc.ioc.PluginLoader;

import jakarta.servlet.http.HttpServletRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Optional;

/**
 * Combines context extractors.
 */
@Plugin(
		displayName = CombiningContextExtractor.COMBINING_CONTEXT_EXTRACTOR_DISPLAY_NAME,
		description = "Combines two or more context extractors in the following way: Iterates over the list of configured context extractors " +
				"and returns the first specific context (even if it is the explicit default context). " +
				"If no context extractor returns a context, the fallback context is used."
)

@Builder
@NoArgsConstructor
@AllArgsConstructor	// required for @Builder
public class CombiningContextExtractor implements ContextExtractor {

	private static final ELogger LOG = ELoggerFactory.getLogger(CombiningContextExtractor.class);
	public static final String COMBINING_CONTEXT_EXTRACTOR_DISPLAY_NAME = "Combining Context Extractor";

	/**
	 * Order matters: an earlier extractor shadows every later one for any request it answers. The
	 * property requires at least one element.
	 */
	@PluginListProperty(
			description = "Defines the context extractors to be used in order.",
			optional = false,
			minElements = 1
	)
	private List<ContextExtractor> contextExtractors;


	/**
	 * If left null, the whole extractor returns an empty Optional when nothing matches, leaving
	 * the choice to the caller.
	 */
	@StringProperty(
			description = "Name of the context to be used if none of the configured extractors returns a specific context.<br>" +
				FALLBACK_CONTEXT_DEFAULT_CONTEXT_DESCRIPTION,
			optional = true,
			exampleValues = {"CTX1", "EXT", "[DEFAULT]"}
	)
	private String fallbackContext;



	@Override
	public Optional<ConfigurationContext> getContext(final HttpServletRequest request) {
		// Unlike ConcatenatingContextExtractor, a present default context also stops the loop
		// here. This lets an earlier "[DEFAULT]" override later extractors.
		for (final ContextExtractor contextExtractor : contextExtractors) {
			final Optional<ConfigurationContext> context = contextExtractor.getContext(request);
			if (context.isPresent()) {
				// The guard avoids building the message and looking up the display name when debug
				// logging is off.
				if (LOG.isDebugEnabled()) {
					LOG.debug("Selecting context \"" + context.get() + "\" returned by " + PluginLoader.getDisplayName(contextExtractor) + ".");
				}
				return context;
			}
		}
		return Optional.ofNullable(fallbackContext).map(ConfigurationContext::configurationContext);
	}
}
