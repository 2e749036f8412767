/*
 * Holds the plugin configuration for flow-based public self-services. It contains a required,
 * non-empty list of flows, a limit on failed factor attempts and an optional limit on unlocks. The
 * plugin framework can fill an instance through the no-arg constructor, and code can build one
 * with the Lombok builder. A static validator checks that the flow ids are unique across the
 * entries of the flows property.
 */
package com.taldezo.iam.publicselfservice.application.configuration;

import com.taldezo.iam.flow.application.configuration.validation.FlowIdConfigValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceFlowConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(
		displayName = "Public Self-Service Flows",
		description = "Settings for flow-based public self-services via REST."
)
public final class PublicSelfServiceFlowsConfig {

	@PluginListProperty(
			description = "The list of available public self-service flows.",
			minElements = 1,
			optional = false
	)
	@Singular("flow")
	private List<PublicSelfServiceFlowConfig> flows;

	/**
	 * This value is passed to the validator as the property name, and it matches the name of the
	 * flows field.
	 */
	public static final String FLOWS_PROPERTY = "flows";

	@IntegerProperty(
			displayName = "Max Failed Factor Attempts",
			description =
					"""
							<p>Maximal number of allowed failed factor attempts. \
							The user is locked if the number of failed attempts for any factor exceeds this limit.</p>\
							<p><b>Security Warning:</b> The "Locked User Restriction" must be configured in order to \
							disallow public self-services for users that have exceeded the allowed number of factor \
							attempts configured in this property. \
							The "Default Password Reset Restrictions " already include this restriction.</p>""",
			exampleValues = {0, 3, 5},
			minValue = 0,
			defaultValue = 3,
			optional = true
	)
	private int maxFailedAttempts;

	@ConfigurationValidator
	static void validateFlowIdsUnique(
			final PluginConfiguration pc,
			final ConfigurationEnvironment env,
			final ConfigurationContext context,
			final Environment valEnv
	) throws PropertyConfigurationException {
		// The uniqueness check is delegated by naming both the list property and the id field
		// inside each entry, and any PropertyConfigurationException the validator throws reaches
		// the caller.
		new FlowIdConfigValidator(pc, env, context, FLOWS_PROPERTY, "flowId").validateFlowIdsUniqueForFlows();
	}

	@IntegerProperty(
			displayName = "Max Number of Unlocks",
			description = """
					Defines the maximum number of unlocks that can be performed by the user without logging \
					in successfully in between. If not configured, unlocks are not counted. \
					Typically, this limit is only needed, if no password is set during the flow, i.e. if it is \
					an unlock-only flow giving the user more attempts on the password check. \
					To prevent users with too many unlocks from gaining further attempts, \
					configure the restrictions of the flow in one of the following ways:\
					<ul>\
					<li>Use the "Default Self-Unlock Restrictions"</li>\
					<li>Configure the "Too Many Unlocks Restriction" if using the "Custom Public Self-Service \
					Restrictions"</li>\
					</ul>""",
			exampleValues = 3,
			optional = true
	)
	private Integer maxNumberOfUnlocks;

	public List<PublicSelfServiceFlowConfig> getFlows() {
		return flows;
	}

	public int getMaxFailedAttempts() {
		return maxFailedAttempts;
	}

	/**
	 * Returns null when the property is not configured.
	 */
	public Integer getMaxNumberOfUnlocks() {
		return maxNumberOfUnlocks;
	}
}
