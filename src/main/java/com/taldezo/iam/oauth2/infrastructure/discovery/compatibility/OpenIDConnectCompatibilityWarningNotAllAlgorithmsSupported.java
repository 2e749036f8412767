/*
 * Warns that a provider lists some algorithms this code does not support alongside supported ones.
 * getMessage builds text over several lines from the check's name, the supported set, the list as
 * found, and the set difference computed on each call.
 */
package com.taldezo.iam.oauth2.infrastructure.discovery.compatibility;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.nimbusds.jose.Algorithm;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.List;
import java.util.Set;

@AllArgsConstructor
public final class OpenIDConnectCompatibilityWarningNotAllAlgorithmsSupported<T extends Algorithm>
		implements OpenIDConnectCompatibilityWarning {

	static final String TOKENS_WILL_BE_REJECTED_MESSAGE = "Tokens with unsupported algorithms will be rejected.";

	static final String SUPPORTED_ALGORITHMS_PREFIX = "\nSupported algorithms: ";
	static final String FOUND_ALGORITHMS_PREFIX = "\nFound algorithms: ";
	static final String UNSUPPORTED_ALGORITHMS_PREFIX = "\nUnsupported found: ";

	@Getter
	private final OpenIDConnectConfiguration configuration;
	private final Set<T> supportedAlgorithms;
	private final List<T> foundAlgorithms;

	@Override
	public String getMessage() {
		// The set and list are printed with their own toString, in bracket form; the difference
		// comes from a hash set and has no fixed order.
		return "Not all found values for '" + this.getConfiguration().getName() + "' are supported. "
				+ TOKENS_WILL_BE_REJECTED_MESSAGE + SUPPORTED_ALGORITHMS_PREFIX + this.supportedAlgorithms
				+ FOUND_ALGORITHMS_PREFIX + this.foundAlgorithms + UNSUPPORTED_ALGORITHMS_PREFIX
				+ getUnsupportedAlgorithms();
	}

	@VisibleForTesting
	Set<T> getUnsupportedAlgorithms() {
		// The found list becomes a hash set first, so duplicates collapse. The result is the found
		// algorithms not in the supported set: for example, found [A, B, B] with supported {A}
		// gives {B}.
		return Sets.difference(Sets.newHashSet(this.foundAlgorithms), this.supportedAlgorithms);
	}
}
