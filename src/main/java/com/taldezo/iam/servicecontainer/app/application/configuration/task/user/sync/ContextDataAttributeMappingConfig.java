/*
 * Holds one pairing of a source context data attribute name with a target attribute name, declared
 * as a plugin with two required string properties. UserSyncTaskConfig collects a list of these and
 * hands it into the sync task values as it is.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.user.sync;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * See {@link UserSyncTaskConfig}.
 */
@Plugin(
		description = "Maps a source attribute from the context data container of the source "
				+ "persister to a target attribute (context data container of the target persister).",
		displayName = "User Context Data Attribute Mapping")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ContextDataAttributeMappingConfig {
	/**
	 * Required name read on the source side; the example values differ from the target's, so
	 * source and target names need not match.
	 */
	@StringProperty(description = "The name context data attribute in the source persister."
			+ "<p> Do not reference the username column here. It is known by the source persister.</p>",
			optional = false,
			exampleValues = {
					"givenName",
					"sn",
					"street"
			})
	private String sourceAttribute;

	/**
	 * Required name written on the target side, paired with sourceAttribute in the same mapping.
	 */
	@StringProperty(description = "The name context data attribute in the target persister."
			+ "<p> Do not reference the username column here. It is known by the target persister.</p>",
			optional = false,
			exampleValues = {
					"givenname",
					"surname",
					"street"
			})
	private String targetAttribute;
}
