/*
 * Base64-encodes a string after turning it into bytes with the configured encoding scheme. A
 * config flag picks the URL-safe or the standard alphabet.
 */
package com.taldezo.iam.common.domain.model.encoder;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.encoder.StringEncoder;
import com.taldezo.iam.common.application.configuration.encoder.Base64StringEncoderConfig;

import jakarta.inject.Inject;

import org.apache.commons.codec.binary.Base64;

@LogicForConfig(Base64StringEncoderConfig.class)
public final class Base64StringEncoder implements StringEncoder {

	private final Base64StringEncoderConfig config;

	@Inject
	public Base64StringEncoder(final Base64StringEncoderConfig config) {
		this.config = config;
	}

	@Override
	public String encodeString(final String input) {
		// With commons-codec, ">>>" becomes "Pj4-" in URL-safe mode and "Pj4+" otherwise. URL-safe
		// output also drops padding, so "a" gives "YQ" rather than "YQ==".
		if (config.isUrlSafeEncoding()) {
			return Base64.encodeBase64URLSafeString(input.getBytes(config.getEncodingScheme()));
		} else {
			return Base64.encodeBase64String(input.getBytes(config.getEncodingScheme()));
		}
	}
}
