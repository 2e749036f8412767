/*
 * URL-encodes a string with the character encoding scheme taken from its config.
 */
package com.taldezo.iam.common.domain.model.encoder;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.api.domain.model.encoder.StringEncoder;
import com.taldezo.iam.common.application.configuration.encoder.UrlStringEncoderConfig;

import jakarta.inject.Inject;

@LogicForConfig(UrlStringEncoderConfig.class)
public final class UrlStringEncoder implements StringEncoder {
	private final UrlStringEncoderConfig config;

	@Inject
	public UrlStringEncoder(final UrlStringEncoderConfig config) {
		this.config = config;
	}

	@Override
	public String encodeString(final String input) {
		// All the encoding work is done by UrlUtils.urlEncodeCookie; this class only passes in the
		// configured scheme.
		return UrlUtils.urlEncodeCookie(input, config.getEncodingScheme());
	}
}
