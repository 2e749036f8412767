package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Identity Propagation can be done based on certain conditions. For a given condition, the Logic Mode specifies how the
 * conditions are checked logically.
 * <p/>
 * This plugin works as follows:
 * <ul>
 * <li>If the Logic Mode is set to AND then all conditions must be met in order to propagate the identity.</li>
 * <li>If the Logic Mode is set to OR then at least one condition must be met in order to propagate the identity.</li>
 * </ul>
 * <p/>
 * The used instance of IdentityPropagatorCondition determines how the condition is evaluated.
 * <p/>
 * The used instance of IdentityPropagator determines how an identity is propagated.
 */
@Plugin(description = "Identity propagator that can check multiple conditions before deciding to propagate the identity. "
		+ "The conditions can be set so that all have to be true or only one (see \"Conditions Logic Mode\" "
		+ "property).")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ConditionalIdentityPropagator implements IdentityPropagator {

	/**
	 * Defaults to AND when configured. Objects built with the no-arg constructor or the builder
	 * leave it null unless it is set.
	 */
	@EnumProperty(description = "Determines how the conditions are logically connected."
			+ "<br/><ul><li>AND: All conditions must be true.</li><li>OR: At least one condition must be true.</li></ul>",
			optional = true,
			defaultValue = "AND"
	)
	private LogicMode conditionsLogicMode;

	@PluginListProperty(description = "The conditions to be checked. How the conditions are connected is determined by "
			+ "the \"Conditions Logic Mode\" above (e.g. AND or OR).",
			optional = false,
			minElements = 1
	)
	private List<IdentityPropagatorCondition> conditions;

	@PluginProperty(description = "The identity propagator to call if the conditions are true according to the configured "
			+ "conditions logic mode.",
			optional = false
	)
	private IdentityPropagator identityPropagator;

	@Override
	public boolean propagateIdentity(Authentee authentee, HttpServletRequest request,
			HttpServletResponse response, List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameter)
			throws IdentityPropagatorException {

		// Requires conditionsLogicMode to be non-null. The conditions are evaluated before the
		// inner propagator is touched.
		if (conditionsLogicMode.evaluateConditions(conditions, authentee, additionalInformationToPropagate, parameter)) {
			// The inner propagator's result is passed through unchanged.
			return identityPropagator.propagateIdentity(authentee, request, response, additionalInformationToPropagate, parameter);
		}
		// Conditions not met means the inner propagator is never called.
		return false;
	}

	/** How the conditions are logically connected: AND: All conditions must be true. OR: At least one condition must be true. */
	public enum LogicMode {
		AND {
			@Override
			public boolean evaluateConditions(List<IdentityPropagatorCondition> conditions, Authentee authentee,
					List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameter) {
				// A null or empty list throws instead of returning a vacuous result, which would
				// be true for AND and false for OR.
				checkEmptyConditions(conditions);

				// Stops at the first false condition, so later conditions are not evaluated and
				// any side effects they have do not happen.
				for (IdentityPropagatorCondition condition : conditions) {
					if (!condition.isTrue(authentee, additionalInformationToPropagate, parameter)) {
						return false;
					}
				}
				return true;
			}
		},
		OR {
			@Override
			public boolean evaluateConditions(List<IdentityPropagatorCondition> conditions, Authentee authentee,
					List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameter) {
				checkEmptyConditions(conditions);

				// Stops at the first true condition, so later conditions are not evaluated.
				for (IdentityPropagatorCondition condition : conditions) {
					if (condition.isTrue(authentee, additionalInformationToPropagate, parameter)) {
						return true;
					}
				}
				return false;
			}
		};

		public abstract boolean evaluateConditions(List<IdentityPropagatorCondition> conditions, Authentee authentee,
				List<KeyMultiValue> additionalInformationToPropagate, Map<String, Object> parameter);

		/**
		 * Shared by both modes. Throws IllegalStateException for a null or empty list, so a
		 * missing configuration fails loudly at propagation time.
		 */
		public void checkEmptyConditions(List<IdentityPropagatorCondition> conditions) throws IllegalStateException {
			if (conditions == null || conditions.isEmpty()) {
				throw new IllegalStateException(
						"Conditions may not be empty. AND/OR behavior is undefined with no conditions.");
			}
		}
	}
}
