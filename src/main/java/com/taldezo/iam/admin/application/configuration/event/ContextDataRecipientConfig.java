/*
 * Email recipient configuration for Adminapp events that names a context-data field of the managed
 * user whose value serves as the recipient address. Lombok supplies the getter, the builder and
 * both constructors, so the class holds only the field.
 */
package com.taldezo.iam.admin.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.EventEmailRecipientConfig;
import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Fetches recipient's address from context data.
 */
@Plugin(displayName = "Recipient From Context Data", description = "The recipient address for this email notification comes from a context data field of the managed user.")
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public final class ContextDataRecipientConfig implements EventEmailRecipientConfig.AdminappEventEmailRecipientConfig {

	/**
	 * Only the field name is configured here; the address itself is read from the user's context
	 * data, and a blank or invalid value there means no email is sent.
	 */
	@PluginProperty(optional = false, description = "The context data field whose value is to be used as the recipient's email address. If the provided email address is blank or invalid, no " +
			"email "
			+ "will be sent.", displayName = "Context Data Name")
	private StringContextDataItemNameConfig contextDataName;
}
