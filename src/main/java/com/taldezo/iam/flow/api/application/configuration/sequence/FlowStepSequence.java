/*
 * Plugin config holding an ordered list of steps that form one sequence or sub-flow.
 */
package com.taldezo.iam.flow.api.application.configuration.sequence;

import com.taldezo.iam.flow.api.application.configuration.step.FlowStepConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/** Configuration of a sequence of flow steps. */
@Getter
@Plugin(description = "Configuration of a sequence of flow steps.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class FlowStepSequence {
	@Singular
	@PluginListProperty(description = "Steps of the flow.", optional = false, minElements = 1)
	private List<FlowStepConfig> steps;
}
