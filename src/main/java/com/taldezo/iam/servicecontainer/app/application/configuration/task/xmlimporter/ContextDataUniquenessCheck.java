/*
 * Holds one configured uniqueness rule for imported users: which string context field must stay
 * unique across all users, and which ContextDataUniquenessBehaviour applies on a clash. Lombok
 * generates the getters, a no-argument constructor, an all-arguments constructor and a builder.
 * The plugin annotations expose both fields as mandatory settings.
 */
package com.taldezo.iam.servicecontainer.app.application.configuration.task.xmlimporter;

import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Ensures that context data values across all users remain unique when user data is imported. "
		+ "Uniqueness checks are only supported on string context fields.")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Builder
public final class ContextDataUniquenessCheck {

	/**
	 * Typed as StringContextDataItemNameConfig because uniqueness checks are only supported on
	 * string context fields.
	 */
	@PluginProperty(optional = false, displayName = "Context Data Name", description = "The key of the user's context data item to be checked for uniqueness.")
	private StringContextDataItemNameConfig contextDataKey;

	/**
	 * Each list item matches one constant of ContextDataUniquenessBehaviour. IGNORE_ATTRIBUTE
	 * falls back to skipping the user when the field is also required.
	 */
	@EnumProperty(optional = false, description = "The behaviour of the XML File Importer in case of a uniqueness check violation."
			+ "<ul>" +
			"<li>IGNORE_ATTRIBUTE: The violating context field is ignored, and the import proceeds with the next context fields of the user. " +
			"Note: If the field is also required through \"Required User Info Attributes\" the current user is ignored instead.</li>" +
			"<li>IGNORE_USER: The current user is ignored, and the import proceeds with data for the next user.</li>" +
			"<li>ABORT: The current user is ignored and the import is aborted. The changes of previous import commands are not rolled back.</li>" +
			"</ul>")
	private ContextDataUniquenessBehaviour behaviour;
}
