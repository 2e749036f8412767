/*
 * Supplies, as a plugin with no configurable properties, an HTTP Instance Digest algorithm
 * labelled "SHA-512" whose digests are produced by a SHA-512 message digest factory.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.digest.HttpInstanceDigestAlgorithm;
import com.taldezo.iam.core.domain.model.http.digest.SHA512MessageDigestFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Represents the SHA-512 HTTP Instance Digest algorithm
 */
@NoArgsConstructor
@Builder
@Plugin(displayName = "SHA-512 HTTP Instance Digest Algorithm",
		description = "SHA-512 HTTP Instance Digest algorithm.")
public final class SHA512HttpInstanceDigestAlgorithmConfig implements HttpInstanceDigestAlgorithmConfig {

	@Override
	public HttpInstanceDigestAlgorithm algorithm() {
		// Builds a new algorithm object and factory on every call, so callers do not share one
		// instance between calls.
		return new HttpInstanceDigestAlgorithm("SHA-512", new SHA512MessageDigestFactory());
	}

}
