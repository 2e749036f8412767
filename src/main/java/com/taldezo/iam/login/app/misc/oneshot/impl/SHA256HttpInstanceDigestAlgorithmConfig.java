/*
 * Supplies, as a plugin with no configurable properties, an HTTP Instance Digest algorithm
 * labelled "SHA-256" whose digests are produced by a SHA-256 message digest factory.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.core.domain.model.http.digest.HttpInstanceDigestAlgorithm;
import com.taldezo.iam.core.domain.model.http.digest.SHA256MessageDigestFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Represents the SHA-256 HTTP Instance Digest algorithm.
 */
@NoArgsConstructor
@Builder
@Plugin(displayName = "SHA-256 HTTP Instance Digest Algorithm",
		description = "SHA-256 HTTP Instance Digest algorithm.")
public final class SHA256HttpInstanceDigestAlgorithmConfig implements HttpInstanceDigestAlgorithmConfig {

	@Override
	public HttpInstanceDigestAlgorithm algorithm() {
		// Builds a new algorithm object and factory on every call, so callers do not share one
		// instance between calls.
		return new HttpInstanceDigestAlgorithm("SHA-256", new SHA256MessageDigestFactory());
	}
}
