/*
 * Shared configuration base for user group conditions that examine one context data item. It holds
 * the group's name, which getName exposes, and the name of the item to read. Lombok adds setters,
 * an empty constructor and a full constructor over private fields.
 */
package com.taldezo.iam.common.application.configuration;

import com.taldezo.iam.common.api.application.configuration.user.UserGroupConditionConfig;
import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemNameConfig;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
@Setter
public abstract class AbstractContextDataUserGroupConditionConfig implements UserGroupConditionConfig {

	/**
	 * Mandatory; used as the name that getName returns.
	 */
	@StringProperty(
			description = "The name of the user group. May be used in log files and may be displayed in the admin tool." +
					"",
			optional = false,
			exampleValues = {"Administrator", "Employee", "Customer", "CertificateUser", "MtanUser"}
	)
	private String groupName;

	/**
	 * Mandatory; the configuration only names the item, so the user persister must supply it at
	 * runtime.
	 */
	@PluginProperty(
			description = "Name of the context data item to be examined. Make sure the user persister provides the item." +
					"",
			optional = false
	)
	private ContextDataItemNameConfig contextDataItemName;

	/**
	 * Maps the interface's generic name onto the configured group name.
	 */
	@Override
	public String getName() {
		return this.groupName;
	}

	public ContextDataItemNameConfig getContextDataItemName() {
		return contextDataItemName;
	}
}
