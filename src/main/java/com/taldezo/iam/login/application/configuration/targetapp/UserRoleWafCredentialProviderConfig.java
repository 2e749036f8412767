/*
 * Configuration for a gateway role that is granted when the user holds a given user role,
 * optionally under a different mapping name, plus the idle timeout and lifetime inherited from
 * WafCredentialProviderTimeouts. The private builder constructor passes the timeouts to the
 * superclass and sets both names. getConfiguration turns these values into the domain
 * configuration. A static method marked as a configuration validator checks the raw configuration:
 * when no mapping name is set, the user role name becomes the gateway role, so its characters must
 * fit the mapping-name pattern.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.login.domain.model.targetapp.UserRoleWafCredentialProvider;
import com.taldezo.iam.login.domain.model.targetapp.WafCredentialProviderTimeouts;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;

import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Role provider that provides a airlock role, conditional on the presence of a user role. If the airlock role to be used differs
 * from the user role name, the new role name is defined by the property 'wafCredentialName'.
 */
@Plugin(
		displayName = "Role-based Gateway Role",
		description = "Provides a Airlock Gateway role conditional on the presence of a user role."
)
@Getter
@NoArgsConstructor
public final class UserRoleWafCredentialProviderConfig extends WafCredentialProviderTimeouts implements WafCredentialProviderConfig {

	/**
	 * Required. It is used directly as the gateway role unless wafCredentialName is set, which is
	 * why the validator checks its characters.
	 */
	@StringProperty(
			optional = false,
			description = "The name of a user role. If the user has this role on the database / persistence layer, an Airlock Gateway role is added as follows: <ul>"
					+ "<li>If the \"Gateway Mapping Role\" is not defined, the user role name is used as Airlock Gateway role. In this case, the role name must not include special characters.</li>"
					+ "<li>Otherwise, the \"Gateway Mapping Role\" is used as Airlock Gateway role.</li></ul>")
	@SuppressWarnings("CheckStyle")
	private String userRoleName;

	/**
	 * Key under which the validator reads the effective value of userRoleName; it matches the
	 * field name.
	 */
	private static final String USER_ROLE_NAME_FIELD = "userRoleName";

	/**
	 * Uses the same regex the validator applies to userRoleName, so in both cases the gateway role
	 * contains only letters, digits, underscore, dot and hyphen.
	 */
	@StringProperty(
			optional = true,
			maxLength = 50,
			displayName = "Gateway Mapping Role",
			validationRegex = "[a-zA-Z0-9_.\\-]+",
			description = "The name can be defined in case a name different from the 'User Role Name' must be used. Please refer to the property description of 'User Role Name'."
	)
	@SuppressWarnings("CheckStyle")
	private String wafCredentialName;

	private static final String WAF_CREDENTIAL_NAME_FIELD = "wafCredentialName";

	/**
	 * These display names appear in the validation error message so it matches the labels users
	 * see.
	 */
	public static final String USER_ROLE_NAME_DISPLAY_NAME = "User Role Name";

	public static final String GATEWAY_MAPPING_ROLE_DISPLAY_NAME = "Gateway Mapping Role";

	@lombok.Builder
	private UserRoleWafCredentialProviderConfig(Integer idleTimeout, Integer lifetime, String wafCredentialName, String userRoleName) {
		super(idleTimeout, lifetime);
		this.wafCredentialName = wafCredentialName;
		this.userRoleName = userRoleName;
	}

	/**
	 * A null wafCredentialName becomes an empty Optional, and the timeouts come from the
	 * superclass getters.
	 */
	public UserRoleWafCredentialProvider.UserRoleWafCredentialProviderConfiguration getConfiguration() {
		return UserRoleWafCredentialProvider.UserRoleWafCredentialProviderConfiguration.builder(userRoleName)
				.idleTimeout(getIdleTimeout())
				.lifetime(getLifetime())
				.wafCredentialName(Optional.ofNullable(wafCredentialName))
				.build();
	}

	@ConfigurationValidator
	public static void validateUserRoleNameIfWafCredentialNameNotConfigured(
			PluginConfiguration config,
			ConfigurationEnvironment env,
			ConfigurationContext context,
			Environment validationEnvironment
	) throws PropertyConfigurationException {
		// Effective values are read through the plugin value reader rather than from fields,
		// because the validator is static and works on the raw configuration.
		String configuredUserRole = StringPropertyValueReader.effectiveStringConfigValue(config, USER_ROLE_NAME_FIELD, env, context);
		String configuredWafCredential = StringPropertyValueReader.effectiveStringConfigValue(config, WAF_CREDENTIAL_NAME_FIELD, env, context);

		// Example: userRoleName "admin role" with no mapping name fails because of the space,
		// while "admin-role" passes. Any userRoleName passes once a mapping name is set.
		if (configuredWafCredential == null && !Pattern.compile("[a-zA-Z0-9_.\\-]+").matcher(configuredUserRole).matches()) {
			// The violation is attached to the mapping-name property, which points the user to the
			// field that resolves it.
			throw new PropertyConstraintViolationException(
					WAF_CREDENTIAL_NAME_FIELD,
					config,
					env,
					context,
					"The '" + USER_ROLE_NAME_DISPLAY_NAME + "' contains invalid characters. "
							+ "Please define a '" + GATEWAY_MAPPING_ROLE_DISPLAY_NAME + "' "
							+ "or use a '" + USER_ROLE_NAME_DISPLAY_NAME + "' not containing special characters."
			);
		}
	}
}
