/*
 * Renders a named-parameter template with values fetched from the provider on each call. It hands
 * the message template an encoding function that runs a value through the configured chain of
 * string encoders.
 */
package com.taldezo.iam.flow.shared.domain.model.template;

import com.taldezo.iam.base.misc.message.MessageTemplate;
import com.taldezo.iam.common.api.domain.model.encoder.StringEncoder;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.domain.model.message.EncodingMessageTemplate;

import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class TemplateString {
	private final String template;
	private final ValueMapProvider valuesProvider;
	private final List<StringEncoder> encoders;

	public String getValue() {
		final Map<String, Object> values = valuesProvider.provideValueMap();
		final EncodingMessageTemplate messageTemplate = EncodingMessageTemplate
				.encodingMessageTemplate(MessageTemplate.fromNamedParameters(template, values), this::encodeValue);
		return messageTemplate.formatMessage();
	}

	private String encodeValue(final String value) {
		var encoded = value;
		// Encoders apply in list order, each to the previous output, so with [A, B] the result is
		// B(A(value)); an empty list returns the value unchanged.
		for (final StringEncoder encoder : encoders) {
			encoded = encoder.encodeString(encoded);
		}
		return encoded;
	}
}
