package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.location.transform.StringTransformer;
import com.taldezo.iam.common.api.domain.model.location.transform.URITransformer;
import com.taldezo.iam.common.domain.model.transform.TransformationProcessor;
import com.taldezo.iam.login.application.configuration.location.interpret.AdvancedLocationInterpreterConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@ModuleForConfig(AdvancedLocationInterpreterConfig.class)
/**
 * A Guice module that exposes common components needed by location interpreter plugins
 */
public class AdvancedLocationInterpreterModule extends PrivateModule
{
	/**
	 * @param  config used to get the defaultValue
	 * @return the defaultValue, if configured.
	 */
	@Provides
	@Exposed
	Optional<String> provideDefaultValue(AdvancedLocationInterpreterConfig config)
	{
		// This is exposed under the unqualified key Optional<String>, so another exposed binding
		// of that type in the same injector would clash.
		return config.getDefaultValue();
	}


	/**
	 * Turn the config into an actual {@link TransformationProcessor}
	 *
	 * @param  config
	 *                    getting the list of transformers to execute
	 * @param  configToLogic
	 *                    for resolving the configured transformers
	 */
	@Provides
	@Exposed
	TransformationProcessor<URI> provideURITransformationProcessor(AdvancedLocationInterpreterConfig config,
																   PluginConfigToLogic configToLogic)
	{
		// Transformers are resolved from config each time this provider runs. An empty configured
		// list gives a processor with no transformers.
		return new TransformationProcessor<>(getURITransformers(config, configToLogic));
	}


	/**
	 * Turn the config into an actual {@link TransformationProcessor}
	 *
	 * @param  config getting the list of transformers to execute
	 * @param  configToLogic          for resolving the configured transformers
	 */
	@Provides
	@Exposed
	TransformationProcessor<String> provideStringTransformationProcessor(AdvancedLocationInterpreterConfig config,
																		 PluginConfigToLogic configToLogic)
	{
		return new TransformationProcessor<>(getStringTransformers(config, configToLogic));
	}


	@Override
	protected void configure()
	{
	}


	/**
	 * Collectors.toList keeps the configured order, so the processor receives transformers in
	 * configuration order.
	 */
	private List<URITransformer> getURITransformers(AdvancedLocationInterpreterConfig config,
													PluginConfigToLogic configToLogic)
	{
		// Each configured entry must resolve to a URITransformer through configToLogic.
		return config.getURITransformers()
			.stream()
			.map(configToLogic::<URITransformer>getLogic)
			.collect(Collectors.toList());
	}


	private List<StringTransformer> getStringTransformers(AdvancedLocationInterpreterConfig config,
														  PluginConfigToLogic configToLogic)
	{
		// Each configured entry must resolve to a StringTransformer. Order is kept as configured.
		return config.getStringTransformers()
			.stream()
			.map(configToLogic::<StringTransformer>getLogic)
			.collect(Collectors.toList());
	}
}
