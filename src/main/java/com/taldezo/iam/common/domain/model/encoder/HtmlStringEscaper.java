/*
 * HTML 4 escaping plugged in through its config class; it holds no state, so the constructor takes
 * nothing.
 */
package com.taldezo.iam.common.domain.model.encoder;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.encoder.StringEncoder;
import com.taldezo.iam.common.application.configuration.encoder.HtmlStringEscaperConfig;

import jakarta.inject.Inject;

import org.apache.commons.text.StringEscapeUtils;

@LogicForConfig(HtmlStringEscaperConfig.class)
public final class HtmlStringEscaper implements StringEncoder {
	@Inject
	public HtmlStringEscaper() {
	}

	@Override
	public String encodeString(String input) {
		// For example "<b>&" becomes "&lt;b&gt;&amp;".
		return StringEscapeUtils.escapeHtml4(input);
	}
}
