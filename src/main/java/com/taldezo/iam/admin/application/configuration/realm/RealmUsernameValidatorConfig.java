/*
 * Holds one required regular expression that usernames must match when a realm administrator
 * creates a user. The pattern may contain the realm placeholder. Per the plugin description, the
 * placeholder is replaced by the administrator's realm at creation time. This class only stores
 * the raw pattern.
 */
package com.taldezo.iam.admin.application.configuration.realm;

import com.taldezo.iam.common.api.application.configuration.validation.UsernameValidatorConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Configuration plugin to validate usernames against a pattern.
 */
@Plugin(displayName = "Realm Username Validator",
		description = "<p>Validates that usernames created by a realm administrator match a given pattern.</p>\n"
				+ "<p>If the validation fails, the corresponding error type is <code>WRONG_FORMAT</code>.</p>"
)
@PluginLicenseRestriction(moduleAffiliation = "RealmAdministration")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class RealmUsernameValidatorConfig implements UsernameValidatorConfig {

	public static final String REALM_PLACEHOLDER = "@realm@";

	/**
	 * Required. The example values are built from the placeholder constant so they use the same
	 * token.
	 */
	@StringProperty(
			description = "Defines a regular expression that is matched against usernames when they are created by "
					+ "a realm administrator. Use the placeholder <code>@realm@</code> in the pattern where the "
					+ "current administrator's realm is expected. The placeholder will be resolved to the "
					+ "administrator's realm when a user is being created.",
			exampleValues = { REALM_PLACEHOLDER + "_[\\S]{2,}", REALM_PLACEHOLDER + "-[a-z]{4,}" },
			optional = false)
	String usernamePattern;

	/**
	 * Get the username pattern that realm administrators need to match.
	 *
	 * @return the pattern as a {@link String}
	 */
	public String getUsernamePattern() {
		// Returned unresolved, with the placeholder still in it.
		return usernamePattern;
	}
}
