/*
 * Produces a username from a template. Each transform call builds the value map providers, merges
 * their values with the raw input stored under "input-username", resolves the configured string
 * encoders, and renders the template with both. A result longer than 150 characters is rejected
 * with an exception; anything else is returned as a success result. Providers and encoders are
 * rebuilt from their configs on every call through PluginConfigToLogic, so the transformer keeps
 * no state between calls. The public constructor takes PluginConfigToLogic from the legacy global
 * injector, while the package-private constructor and the builder let it be passed in directly.
 */
package com.taldezo.iam.flow.shared.infrastructure.service.user;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.base.misc.collection.IamMaps;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.application.configuration.encoder.StringEncoderConfig;
import com.taldezo.iam.common.api.application.dependency.injection.LegacyPluginInjectorFactory;
import com.taldezo.iam.common.api.domain.model.encoder.StringEncoder;
import com.taldezo.iam.core.domain.model.user.UsernameTransformationResult;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.domain.model.template.TemplateString;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;

public class TemplateBasedUsernameTransformer {

	/**
	 * Maximum length of a transformed username.
	 */
	private static final int MAX_TRANSFORMED_SIZE = 150;

	private final PluginConfigToLogic pluginConfigToLogic;
	private final String template;
	private final List<ValueMapProviderConfig> valueProviderConfigs;
	private final List<StringEncoderConfig> encoderConfigs;

	@VisibleForTesting
	TemplateBasedUsernameTransformer(
			final PluginConfigToLogic pluginConfigToLogic,
			final String template,
			final List<ValueMapProviderConfig> valueProviderConfigs,
			final List<StringEncoderConfig> encoderConfigs
	) {
		this.pluginConfigToLogic = pluginConfigToLogic;
		this.template = template;
		this.valueProviderConfigs = valueProviderConfigs;
		this.encoderConfigs = encoderConfigs;
	}

	/**
	 * LegacyPluginInjectorFactory.getInjector() is called here, at construction time, so the
	 * legacy injector must already be available when this constructor runs.
	 */
	public TemplateBasedUsernameTransformer(
			final String template,
			final List<ValueMapProviderConfig> valueProviderConfigs,
			final List<StringEncoderConfig> encoderConfigs
	) {
		this(
				LegacyPluginInjectorFactory.getInjector().getInstance(PluginConfigToLogic.class),
				template,
				valueProviderConfigs,
				encoderConfigs
		);
	}

	public UsernameTransformationResult transform(final String inputUsername) {
		// The provider list is built anew on each call, so the values come from the providers'
		// state at the time of this transform.
		final ValueMapProvider valueMapProviderList = ValueMapProviderListFactory.valueMapProviderList(valueProviderConfigs, pluginConfigToLogic);
		// Puts the raw input into the template values under the key "input-username", next to
		// whatever the configured providers supply.
		final Map<String, Object> values = IamMaps.mergeMaps(Map.of("input-username", inputUsername), valueMapProviderList.provideValueMap());

		// Encoders are resolved in the order of encoderConfigs; the explicit <StringEncoder> type
		// argument sets the type that getLogic must return.
		final List<StringEncoder> encoders = encoderConfigs
				.stream()
				.<StringEncoder>map(pluginConfigToLogic::getLogic)
				.toList();

		// The values map is computed once above, so the supplier handed to TemplateString returns
		// that same map on every call.
		final String transformedUsername = new TemplateString(template, () -> values, encoders).getValue();

		// String.length counts UTF-16 code units, so 150 is allowed and 151 throws; the check runs
		// after rendering, so an over-long result is never returned.
		if (transformedUsername.length() > MAX_TRANSFORMED_SIZE) {
			throw new ViolationException("Transformed username " + LogUtil.logSafeQuote(transformedUsername) + " exceeds the limit of " + MAX_TRANSFORMED_SIZE + " characters.");
		}

		// The only non-exceptional outcome is a success result; every failure surfaces as an
		// exception.
		return UsernameTransformationResult.createSuccessResult(transformedUsername);
	}

	@SuppressFBWarnings(justification = "generated code")
	public static TemplateBasedUsernameTransformerBuilder builder() {
		return new TemplateBasedUsernameTransformerBuilder();
	}

	@SuppressFBWarnings(justification = "generated code")
	public static class TemplateBasedUsernameTransformerBuilder {

		@SuppressFBWarnings(justification = "generated code")
		private PluginConfigToLogic pluginConfigToLogic;
		@SuppressFBWarnings(justification = "generated code")
		private String template;
		@SuppressFBWarnings(justification = "generated code")
		private List<ValueMapProviderConfig> valueProviderConfigs;
		@SuppressFBWarnings(justification = "generated code")
		private List<StringEncoderConfig> encoderConfigs;

		@SuppressFBWarnings(justification = "generated code")
		TemplateBasedUsernameTransformerBuilder() {
		}

		@SuppressFBWarnings(justification = "generated code")
		public TemplateBasedUsernameTransformer.TemplateBasedUsernameTransformerBuilder pluginConfigToLogic(final PluginConfigToLogic pluginConfigToLogic) {
			this.pluginConfigToLogic = pluginConfigToLogic;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public TemplateBasedUsernameTransformer.TemplateBasedUsernameTransformerBuilder template(final String template) {
			this.template = template;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public TemplateBasedUsernameTransformer.TemplateBasedUsernameTransformerBuilder valueProviderConfigs(final List<ValueMapProviderConfig> valueProviderConfigs) {
			this.valueProviderConfigs = valueProviderConfigs;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public TemplateBasedUsernameTransformer.TemplateBasedUsernameTransformerBuilder encoderConfigs(final List<StringEncoderConfig> encoderConfigs) {
			this.encoderConfigs = encoderConfigs;
			return this;
		}

		@SuppressFBWarnings(justification = "generated code")
		public TemplateBasedUsernameTransformer build() {
			return new TemplateBasedUsernameTransformer(this.pluginConfigToLogic, this.template, this.valueProviderConfigs, this.encoderConfigs);
		}

		@Override
		@SuppressFBWarnings(justification = "generated code")
		public String toString() {
			return "TemplateBasedUsernameTransformer.TemplateBasedUsernameTransformerBuilder(pluginConfigToLogic=" + this.pluginConfigToLogic + ", template=" + this.template + ", valueProviderConfigs=" + this.valueProviderConfigs + ", encoderConfigs=" + this.encoderConfigs + ")";
		}

	}


}
