/*
 * Describes, through its plugin annotation, a flow condition about the first use of a device, and
 * holds that condition's one setting, tokenType. The class only carries data. Lombok generates the
 * getter, the no-argument and all-argument constructors and a builder. Implementing
 * FlowConditionConfig lets it be used wherever a flow condition configuration is expected.
 */
package com.taldezo.iam.flow.shared.application.configuration.device.usage;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
	displayName = "First Usage of Device",
	description = """
		Condition to determine whether the current user has used an authentication device for the first time.
		If multiple devices were used the latest device is considered for the evaluation.
		Requires that a "Device Usage Repository" in the application (Loginapp/Transaction Approval) is configured.
		Evaluates to false in the following cases:
		<ul>
		<li>No repository is configured</li>
		<li>No device could be determined (was not used in current flow)</li>
		<li>The device has been used before</li>
		</ul>
		"""
)
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class FirstDeviceUsageConditionConfig implements FlowConditionConfig {

	/**
	 * The field has no initializer. An instance made with the builder or the no-argument
	 * constructor therefore holds null here unless a value is set, because Java itself does not
	 * apply the annotation's default.
	 */
	@SuppressWarnings("checkstyle:LineLength")
	@StringProperty(
		description = """
					If multiple devices of different types were used, this can be used to restrict the device that is considered
					for the evaluation. Currently, AIRLOCK_2FA is the only supported token type.
					""",
		optional = true,
		defaultValue = "AIRLOCK_2FA",
		exampleValues = "AIRLOCK_2FA"
	)
	private String tokenType;
}
