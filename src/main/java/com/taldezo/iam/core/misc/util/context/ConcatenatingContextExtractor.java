/*
 * Builds one context name by joining, in list order, the identifiers of every specific context the
 * configured extractors return. Every extractor is called for each request. Empty results and
 * default contexts add nothing. If nothing was added, the optional fallback name decides, and a
 * null fallback gives an empty Optional. It is built with Lombok and configured as a plugin.
 */
package com.taldezo.iam.core.misc.util.context;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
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
 * Concatenates the specific context names from context extractors.
 */
@Plugin(
		description = "Combines two or more context extractors in the following way: " +
				"Iterates over the list of configured context extractors and returns the concatenation of all extracted specific contexts (ignoring <tt>DEFAULT</tt> contexts) " +
				"as result context." +
				" If no configured context extractor returns a specific context, the fallback context is used."
)
@Builder
@NoArgsConstructor
@AllArgsConstructor	// required for builder
public class ConcatenatingContextExtractor implements ContextExtractor {

	private static final ELogger LOG = ELoggerFactory.getLogger(ConcatenatingContextExtractor.class);

	/**
	 * No minimum size is declared, so with an empty list the result is always the fallback.
	 */
	@PluginListProperty(
			description = "Defines one of the context extractors to be used in order. Use the group/selector notation to specify a list of context extractors.",
			optional = false
	)
	private List<ContextExtractor> contextExtractors;

	@StringProperty(
			description = "Name of the context to be used if none of the configured extractors returns a non-default context.<br>" +
				FALLBACK_CONTEXT_DEFAULT_CONTEXT_DESCRIPTION,
			optional = true,
			exampleValues = {"CTX1", "EXT", "[DEFAULT]"}
	)
	private String fallbackContext;

	@Override
	public Optional<ConfigurationContext> getContext(HttpServletRequest request) {
		// Parts are joined with no separator, so the order of the list shapes the name.
		final StringBuilder resultContext = new StringBuilder();
		for (ContextExtractor contextExtractor : contextExtractors) {
			final Optional<ConfigurationContext> context = contextExtractor.getContext(request);
			// For example, extractors returning "A", the default context, empty, and "B" produce
			// "AB". The default context and the empty result are skipped.
			if (context.isPresent() && !context.get().isDefaultContext()) {
				resultContext.append(context.get().getIdentifier());
			}
		}

		// If the builder is empty, every extractor returned empty or the default context, so the
		// fallback is used exactly as in CombiningContextExtractor.
		if (!resultContext.isEmpty()) {
			final ConfigurationContext context = ConfigurationContext.configurationContext(resultContext.toString());
			LOG.debug("Using concatenated context: \"" + context + "\"");
			return Optional.of(context);
		}
		return Optional.ofNullable(fallbackContext).map(ConfigurationContext::configurationContext);
	}
}
