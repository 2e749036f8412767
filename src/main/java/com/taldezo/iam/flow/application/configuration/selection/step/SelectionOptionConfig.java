/*
 * Plugin configuration for one selectable subflow: a required name, a non-empty list of steps, and
 * a required condition for when the option may be chosen. Lombok generates getters, a builder, and
 * no-arg and all-args constructors.
 */
package com.taldezo.iam.flow.application.configuration.selection.step;

import com.taldezo.iam.flow.api.application.configuration.selection.CommonSelectionOptionConfig;
import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "Selection Option", description = "Configuration of a selectable subflow.")
public final class SelectionOptionConfig implements CommonSelectionOptionConfig {

	/**
	 * Besides being required, the name must not equal the reserved fallback option name and must
	 * be unique among a step's available options; SelectionStepConfigValidator enforces both.
	 */
	@StringProperty(optional = false,
			description = """
					<p>Name of this option.</p>
					<p>This name appears in the list of available options
					(<tt>POST /&lt;loginapp-uri&gt;/rest/public/authentication/selection/options/retrieve</tt>)
					and is used as the "id" parameter to select an option
					(<tt>POST /&lt;loginapp-uri&gt;/rest/public/authentication/selection/options/&lt;id&gt;/select</tt>).</p>
					<p>The name is also used in the UI (single-page application) as "id" of the options string resource key
					"<tt>authentication.selection.options.&lt;id&gt;</tt>".</p>
					<p>Note that the name is converted to lowercase and underscores "_" are replaced by a hyphen "-",
					e.g. the resource key for AIRLOCK_2FA would be "<tt>authentication.selection.options.airlock-2fa</tt>".</p>""",
			suggestedValues = {"AIRLOCK_2FA", "MTAN", "CRONTO", "CRONTO_ACTIVATION", "FIDO", "OATH_OTP", "RADIUS_OTP", "VASCO_OTP", "DEVICE_TOKEN", "MATRIX", "SSO_TICKET"})
	private String name;

	@Singular
	@PluginListProperty(optional = false, minElements = 1,
			description = "Steps of this subflow.")
	private List<FlowStepConfig> steps;

	/**
	 * Mandatory for every option, so an option cannot be offered without an explicit condition.
	 */
	@PluginProperty(optional = false,
			description = "Defines the condition under which this option can be selected.")
	private FlowConditionConfig condition;
}
