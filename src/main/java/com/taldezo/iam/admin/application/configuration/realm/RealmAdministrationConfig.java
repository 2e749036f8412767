/*
 * Holds the two required context-data field names used by realm administration. One field gives
 * the realm of an administrator and the other the realm of a user. The class only stores and
 * returns these name configs. Reading, writing or comparing the realm values happens in code that
 * calls the getters. Both property descriptions end with the same shared schema hint.
 */
package com.taldezo.iam.admin.application.configuration.realm;

import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Configuration plugin for realm administration settings.
 */
@Plugin(displayName = "Realm Administration",
		description = "Settings for realm administration.")
@PluginLicenseRestriction(moduleAffiliation = "RealmAdministration")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
public class RealmAdministrationConfig {

	/**
	 * Appended to both property descriptions so the hint stays identical in each. It is a
	 * compile-time constant, which allows it to appear inside the annotation values.
	 */
	private final static String DATABASE_SCHEMA_SUGGESTION = "<p>When using the default database schema the field"
			+ " \"realm\" is intended for this purpose.</p>";

	/**
	 * Required. It names the context-data field on the administrator record from which the realm
	 * is read.
	 */
	@PluginProperty(
			description = "The name of the context data field where the administrator's realm is stored. "
					+ "In the standard IAM database schema the field \"realm\" is reserved for this purpose. "
					+ "In order to assign a realm to an administrator, add a \"String User Profile Item\" for this "
					+ "context data field to the \"Rows On Admin Detail Page\" in the Administrators Management\"."
					+ "<p>Note that this context data item must also be configured in the corresponding admin "
					+ "persister.</p>"
					+ DATABASE_SCHEMA_SUGGESTION,
			optional = false)
	StringContextDataItemNameConfig adminRealmContextDataName;

	/**
	 * Required. It names the context-data field on the user record that holds the user's realm.
	 */
	@PluginProperty(
			description = "The name of the context data field where the user's realm is stored. "
					+ "In the standard IAM database schema the field \"realm\" is reserved for this purpose. "
					+ "Users inherit the realm from the administrator who created them. Therefore, "
					+ "it is recommended to make this context data item readonly on users or to not show it at all."
					+ "<p>Note that this context data item must also be configured in the corresponding user "
					+ "persister.</p>"
					+ DATABASE_SCHEMA_SUGGESTION,
			optional = false)
	StringContextDataItemNameConfig userRealmContextDataName;

	/**
	 * Get the context data name that is used to determine the specified realm of the administrator.
	 *
	 * @return The context data name.
	 */
	public StringContextDataItemNameConfig getAdminRealmContextDataName() {
		return adminRealmContextDataName;
	}

	/**
	 * Get the context data name that is used to determine the specified realm of the user.
	 *
	 * @return The context data name.
	 */
	public StringContextDataItemNameConfig getUserRealmContextDataName() {
		return userRealmContextDataName;
	}
}
