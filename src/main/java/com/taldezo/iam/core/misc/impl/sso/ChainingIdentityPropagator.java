/*
 * Sends one identity through several propagators in list order, with the same arguments each time,
 * and ORs their boolean results. The list comes from the required configuration property or from
 * the Lombok builder, which gathers single entries with @Singular.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.taldezo.iam.core.misc.sso.IdentityPropagatorException;
import com.taldezo.iam.core.misc.util.ticket.KeyMultiValue;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

/**
 * Propagates the user using multiple other identity propagators in the configured order. The result is true if at
 * least one of the identity propagators returned true.
 */
@Plugin(description = "An identity propagator that calls multiple other identity propagators in a defined order. "
		+ "<p><b>Note:</b> The configured identity propagators are processed in the defined order."
		+ "<br/>This plugin is useful if more than one identity propagator should be used.</p>")
@NoArgsConstructor
public class ChainingIdentityPropagator implements IdentityPropagator {

	/**
	 * Every entry is called in order on each propagation, and none is skipped.
	 */
	@PluginListProperty(description = "The list of identity propagators called in the defined order.",
			optional = false,
			minElements = 1
	)
	private List<IdentityPropagator> idPropagators;

	@Builder
	private ChainingIdentityPropagator(@Singular List<IdentityPropagator> idPropagators) {
		// A null list becomes an empty immutable list, so the loop below runs zero times and
		// propagateIdentity returns false.
		this.idPropagators = Objects.requireNonNullElseGet(idPropagators, List::of);
	}

	@Override
	public boolean propagateIdentity(Authentee authentee, HttpServletRequest request,
			HttpServletResponse response, List<KeyMultiValue> additionalInformationToPropagate,
			Map<String, Object> parameter) throws IdentityPropagatorException {

		boolean userForwarded = false;

		// Because |= is not short-circuiting, every propagator runs even after one has returned
		// true. If a propagator throws, the loop stops and later ones are not called.
		for (IdentityPropagator idProp : idPropagators) {
			userForwarded |= idProp
					.propagateIdentity(authentee, request, response, additionalInformationToPropagate, parameter);
		}
		// For results false, true, false this returns true. A chain of cookie propagators, which
		// each return false, always returns false.
		return userForwarded;

	}
}
