package com.taldezo.iam.plugin.framework.misc.properties;

import java.util.regex.Pattern;

public final class RegexHelper {

	private RegexHelper() {
	}

	/**
	 * Computes the {@link Pattern} flags to use.
	 *
	 * @param caseSensitive indicates whether the pattern should be case-sensitive.
	 * @param multiline     indicates if the pattern should contain multiline semantics (for ^ and $).
	 * @param dotAll        indicates whether the dot should also match line terminators.
	 * @return corresponding flags
	 */
	public static int flags(boolean caseSensitive, boolean multiline, boolean dotAll) {
		int flags = 0;
		if (!caseSensitive) {
			flags |= Pattern.CASE_INSENSITIVE;
			// UNICODE_CASE makes case-insensitive matching fold non-ASCII letters too.
			// CASE_INSENSITIVE alone folds only US-ASCII.
			flags |= Pattern.UNICODE_CASE;
		}
		if (multiline) {
			flags |= Pattern.MULTILINE;
		}
		if (dotAll) {
			flags |= Pattern.DOTALL;
		}
		return flags;
	}
}
