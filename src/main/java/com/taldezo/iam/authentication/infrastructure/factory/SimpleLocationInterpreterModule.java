/*
 * Wires a simple location interpreter from SimpleLocationInterpreterConfig. It exposes the default
 * value, an empty URI transformation chain, a string chain that may lowercase, and a single URI
 * value extractor. The extractor reads from a query parameter or from a URL regex. If both are
 * configured, the query parameter wins. If neither is configured, provisioning throws.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.domain.model.location.transform.LowercaseStringTransformer;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.login.api.domain.model.location.extract.URIValueExtractor;
import com.taldezo.iam.login.application.configuration.location.interpret.SimpleLocationInterpreterConfig;
import com.taldezo.iam.login.domain.model.location.extract.QueryParameterURIValueExtractor;
import com.taldezo.iam.login.domain.model.location.extract.RegexURIValueExtractor;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.net.URI;
import java.util.List;
import java.util.Optional;

@ModuleForConfig(SimpleLocationInterpreterConfig.class)
public class SimpleLocationInterpreterModule extends PrivateModule {

	@Provides
	@Exposed
	Optional<String> provideDefaultValue(SimpleLocationInterpreterConfig config) {
		return config.getDefaultValue();
	}

	@Provides
	@Exposed
	TransformationProcessor<URI> provideURITransformationProcessor() {
		// With no transformers in the list, the URI transformation chain does nothing to the URI.
		return new TransformationProcessor<>(List.of());
	}

	@Provides
	@Exposed
	TransformationProcessor<String> provideStringTransformationProcessor(SimpleLocationInterpreterConfig config) {
		return new TransformationProcessor<>(createStringTransformers(config));
	}

	@Provides
	@Exposed
	List<URIValueExtractor> getValueExtractors(SimpleLocationInterpreterConfig config) {
		// The query parameter is checked first, so when both are set the regex is ignored. The
		// extractor is built with an empty second list.
		if (config.getFromQueryParam() != null) {
			return List.of(new QueryParameterURIValueExtractor(config.getFromQueryParam(), List.of()));
		} else if (config.getWithUrlRegex() != null) {
			return List.of(new RegexURIValueExtractor(config.getWithUrlRegex()));
		}

		// Either a query parameter or a URL regex is expected to be configured
		throw new IllegalStateException("One of the two values is always configured");
	}

	private static List<StringTransformer> createStringTransformers(SimpleLocationInterpreterConfig config) {
		// The choice is a single flag: true gives one lowercase transformer, and false gives an
		// empty chain that leaves strings as they are.
		if (config.isTransformToLowercase()) {
			return List.of(new LowercaseStringTransformer());
		} else {
			return List.of();
		}
	}

	@Override
	protected void configure() {
	}
}
