/*
 * A plugin context extractor that ignores the request and never returns an explicit context.
 */
package com.taldezo.iam.core.misc.util.context;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Simple context extractor that does not return an explicit context (implicitly leading "
		+ "to the default context).")
@Builder
@NoArgsConstructor
public class NoContextExtractor implements ContextExtractor {

	@Override
	public Optional<ConfigurationContext> getContext(HttpServletRequest request) {
		// An empty result stands for no explicit context, which the plugin description says leads
		// to the default context.
		return Optional.empty();
	}

}
