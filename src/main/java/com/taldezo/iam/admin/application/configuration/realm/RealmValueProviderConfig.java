/*
 * Holds one required string template that provides a user profile value derived from the
 * administrator's realm. The realm placeholder inside it is resolved by whatever consumes
 * `getValue`.
 */
package com.taldezo.iam.admin.application.configuration.realm;

import com.taldezo.iam.common.application.configuration.user.UserProfileValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Per its description, the provided value is an empty string whenever the administrator's realm
 * cannot be determined, whatever the template says.
 */
@Plugin(description = "Provides a value based on the administrator's realm.",
		displayName = "Realm Value Provider")
@PluginLicenseRestriction(moduleAffiliation = "RealmAdministration")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class RealmValueProviderConfig implements UserProfileValueProviderConfig {

	/**
	 * The same literal as in `RealmUsernameValidatorConfig`, but declared separately. Changing one
	 * does not change the other.
	 */
	public static final String REALM_PLACEHOLDER = "@realm@";

	@StringProperty(
			description = "The value that is provided by this plugin. Use the placeholder <tt>@realm@</tt> where the "
					+ "current administrator's realm is expected.<p>Note that if the realm of an administrator cannot "
					+ "be determined, an empty string is provided independent of the configured value.</p>",
			exampleValues = { REALM_PLACEHOLDER + "_", REALM_PLACEHOLDER + "-" },
			optional = false)
	String value;

	/**
	 * Get the value.
	 *
	 * @return the value
	 */
	public String getValue() {
		// Returns the template as configured, with the placeholder unresolved.
		return value;
	}
}
