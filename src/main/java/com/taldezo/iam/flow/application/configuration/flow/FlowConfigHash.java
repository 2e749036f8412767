/*
 * Wraps an int hash of a flow configuration as a value object. Only the two factories create
 * instances, because the Lombok constructor is private, and equality depends on the single int.
 */
package com.taldezo.iam.flow.application.configuration.flow;

import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.plugin.framework.misc.config.properties.ConfigHashCodeBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The hash code of a {@link FlowConfig}.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class FlowConfigHash {

	int flowConfigHashCode;

	public static FlowConfigHash of(FlowConfig flowConfig) {
		return new FlowConfigHash(ConfigHashCodeBuilder.reflectionHashCode(flowConfig));
	}

	public static FlowConfigHash of(int flowConfigHashCode) {
		return new FlowConfigHash(flowConfigHashCode);
	}

	/**
	 * Renders only the number, so a hash of -17 prints as "-17".
	 */
	@Override
	public String toString() {
		return Integer.toString(flowConfigHashCode);
	}
}
