/*
 * For ExternalTargetUriConfig, exposes a fixed target URI parsed from the config and a
 * TransformationProcessor<URI>. The processor is built from the configured URI transformer
 * configs, which are converted to runtime logic in list order.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.location.transform.URITransformer;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.login.rest.application.configuration.ExternalTargetUriConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

@ModuleForConfig(ExternalTargetUriConfig.class)
public class ExternalTargetUriModule extends PrivateModule {

	@Provides
	@Exposed
	URI provideTargetUri(ExternalTargetUriConfig config) {
		// URI.create throws IllegalArgumentException for a malformed string, so a bad targetUri
		// fails when this binding is provisioned.
		return URI.create(config.getTargetUri());
	}

	@Provides
	@Exposed
	TransformationProcessor<URI> provideTransformationProcessor(
			ExternalTargetUriConfig config,
			PluginConfigToLogic configToLogic) {
		return new TransformationProcessor<>(getURITransformers(config, configToLogic));
	}

	private List<URITransformer> getURITransformers(
			ExternalTargetUriConfig config,
			PluginConfigToLogic configToLogic) {
		// Keeps the config's order when building the list; an empty config list gives the
		// processor an empty list.
		return config.getUriTransformers()
				.stream()
				.map(c -> configToLogic.<URITransformer>getLogic(c))
				.collect(Collectors.toList());
	}

	@Override
	protected void configure() {
	}

}
