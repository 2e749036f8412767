/*
 * Masks the middle of a string with a configured character and keeps a configured number of
 * characters visible at each end. The injected config supplies the visible-start count, the
 * visible-end count and the masking string on every call. Null input yields null, and strings too
 * short to hide anything come back unchanged.
 */
package com.taldezo.iam.common.domain.model.masking;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.masking.StringMaskingConfig;

import jakarta.inject.Inject;

import org.apache.commons.lang3.StringUtils;

@LogicForConfig(StringMaskingConfig.class)
public final class StringMaskingImpl implements StringMasking {

	private final StringMaskingConfig config;

	@Inject
	public StringMaskingImpl(final StringMaskingConfig config) {
		this.config = config;
	}

	@Override
	public String mask(final String s) {
		if (s == null) {
			return null;
		}
		final int visibleStart = config.getVisibleStart();
		final int visibleEnd = config.getVisibleEnd();
		// When both visible parts together cover the whole string, nothing would be hidden, so the
		// input is returned as is; e.g. start 2, end 3 and length 5 returns the original.
		if (visibleStart + visibleEnd >= s.length()) {
			return s;
		}

		// Example: start 2, end 3 and "0123456789" give "01", then "23456" (five characters), then
		// "789", so a mask string "*" produces "01*****789".
		final var startVisible = StringUtils.substring(s, 0, visibleStart);
		final var masked = StringUtils.substring(s, visibleStart, s.length() - visibleEnd);
		final var endVisible = StringUtils.substring(s, s.length() - visibleEnd, s.length());

		// The masking string is repeated once per hidden character, so a multi-character masking
		// string makes the result longer than the input.
		return startVisible +
			   config.getMaskingCharacter().repeat(masked.length()) +
			   endVisible;
	}
}
