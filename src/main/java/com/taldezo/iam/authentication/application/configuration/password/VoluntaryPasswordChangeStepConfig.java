/*
 * Configures a flow step in which a user voluntarily changes their password, usable in both
 * authentication and authorization flows. Inherited step settings pass through the builder
 * constructor to the base class, and this class adds one flag saying whether the user must enter
 * the old password. A static configuration validator checks that flag against the chosen password
 * repository. It rejects any setup that drops the old-password requirement while the default
 * end-to-end encryption repository is selected.
 */
package com.taldezo.iam.authentication.application.configuration.password;

import com.taldezo.iam.common.application.configuration.password.repository.DefaultE2eEncryptionPasswordRepositoryConfig;
import com.taldezo.iam.common.application.configuration.password.repository.PasswordRepositoryConfig;
import com.taldezo.iam.core.misc.authen.PasswordPolicy;
import com.taldezo.iam.flow.api.application.configuration.dynamicactivation.DynamicStepActivationConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.InteractiveGotoTargetConfig;
import com.taldezo.iam.flow.api.application.configuration.step.StepIdConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.flow.shared.application.configuration.password.VoluntaryPasswordChangeStepConfigBase;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthenticationFlows;
import com.taldezo.iam.flow.types.api.application.configuration.step.StepConfigForAuthorizationFlows;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;

import jakarta.annotation.Nullable;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Plugin(displayName = "Voluntary Password Change Step",
		description = "A flow step to voluntarily change the password within an authentication flow.")
@NoArgsConstructor
public final class VoluntaryPasswordChangeStepConfig extends VoluntaryPasswordChangeStepConfigBase
		implements StepConfigForAuthenticationFlows, StepConfigForAuthorizationFlows {

	public static final String STEP_DESCRIPTION = "Voluntary Password Change Step";

	/**
	 * An omitted value counts as true, so a configuration that never sets this flag passes the
	 * end-to-end encryption check in the validator below.
	 */
	@BooleanProperty(optional = true,
			defaultValue = "true",
			description = "If enabled, the old password is required for the password change. If disabled, the password from the authentication is used as the old password. In this case, the same \"Password Attribute Key\" must be configured in <em>both</em> the password authentication step as well as the voluntary password change step."
	)
	@GroupProperty(groupIdentifier = "Basic Settings")
	private boolean oldPasswordRequired;

	/**
	 * @param oldPasswordRequired see {@link #oldPasswordRequired}
	 */
	@Builder
	private VoluntaryPasswordChangeStepConfig(
		FlowConditionConfig skipCondition,
		FlowConditionConfig preCondition,
		boolean requiresActivation,
		List<TagConfig> tagsOnSuccess,
		@Nullable
		StepIdConfig stepId,
		List<InteractiveGotoTargetConfig> interactiveGotoTargets,
		List<DynamicStepActivationConfig> dynamicStepActivations,
		Map<String, StepIdConfig> onFailureGotos,
		List<ValueMapProviderConfig> customResponseAttributes,
		List<ValueMapProviderConfig> customFailureResponseAttributes,
		PasswordRepositoryConfig passwordRepository,
		Integer oldPasswordAttempts,
		PasswordPolicy passwordPolicy,
		String authenticationMethodId,
		String passwordAttributeKey,
		boolean oldPasswordRequired
	) {
		// Every inherited setting is forwarded in the order the base constructor expects, and only
		// the flag is kept here; the Lombok builder derives its setter names from these parameter
		// names.
		super(skipCondition,
				preCondition,
				requiresActivation,
				tagsOnSuccess,
				stepId,
				interactiveGotoTargets,
				dynamicStepActivations,
				onFailureGotos,
				customResponseAttributes,
				customFailureResponseAttributes,
				passwordRepository,
				oldPasswordAttempts,
				passwordPolicy,
				authenticationMethodId,
				passwordAttributeKey);
		this.oldPasswordRequired = oldPasswordRequired;
	}

	/**
	 * This must match the field name, because the validator reads the property by this key and
	 * reports any violation against it.
	 */
	static final String OLD_PASSWORD_REQUIRED_FIELD = "oldPasswordRequired";

	@ConfigurationValidator
	static void validateE2eeRequiresOldPassword(final PluginConfiguration config, final ConfigurationEnvironment env,
			final ConfigurationContext context, final Environment valEnv) throws ConfigurationException {
		// Each property is read as resolved for the given environment and context, not as written
		// in the raw configuration.
		final boolean oldPasswordRequired = BooleanPropertyValueReader.effectiveBooleanPropertyValue(config, OLD_PASSWORD_REQUIRED_FIELD, env, context);
		// The repository is looked up by its property name and may be null when none is
		// configured; in that case the check below cannot fail.
		final PluginConfiguration repository = PluginPropertyValueReader.effectivePluginPropertyValue(config, "passwordRepository", env, context);
		// Example: with the flag false and a repository whose plugin class is the default
		// end-to-end encryption config, this throws. With the flag false and any other repository,
		// or none, it passes. With the flag true it always passes.
		if (! oldPasswordRequired &&
				repository != null &&
				repository.getPluginClassName().equals(DefaultE2eEncryptionPasswordRepositoryConfig.class.getName())) {
			// The violation is attached to the flag rather than the repository, so the error
			// points at the setting that must change.
			throw new PropertyConstraintViolationException(OLD_PASSWORD_REQUIRED_FIELD, config, env, context, "If end-to-end encryption is enabled, the old password must be required.");
		}
	}

	/**
	 * Exposes the flag checked by the validator; the class has no setter for it, so after building
	 * it is changed only through reflection or property binding.
	 */
	public boolean isOldPasswordRequired() {
		return this.oldPasswordRequired;
	}
}
