/*
 * JSON string escaping plugged in through its config class; it holds no state, so the constructor
 * takes nothing.
 */
package com.taldezo.iam.common.domain.model.encoder;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.encoder.StringEncoder;
import com.taldezo.iam.common.application.configuration.encoder.JsonStringEscaperConfig;

import jakarta.inject.Inject;

import org.apache.commons.text.StringEscapeUtils;

@LogicForConfig(JsonStringEscaperConfig.class)
public final class JsonStringEscaper implements StringEncoder {
	@Inject
	public JsonStringEscaper() {
	}

	@Override
	public String encodeString(String input) {
		// For example a"b becomes a\"b; the result is meant to sit between JSON quotes and does
		// not include them.
		return StringEscapeUtils.escapeJson(input);
	}
}
