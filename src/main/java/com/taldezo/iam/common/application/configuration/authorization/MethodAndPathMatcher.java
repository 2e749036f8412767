package com.taldezo.iam.common.application.configuration.authorization;

import com.google.common.base.Splitter;

import lombok.Builder;

import java.util.regex.Pattern;

/**
 * Matches given method or path against a pattern.
 */
@Builder
public class MethodAndPathMatcher {

	private static final Splitter LIST_SPLITTER = Splitter.on(',').omitEmptyStrings().trimResults();

	/** Returns true if the given method matches the given method pattern. */
	public boolean methodMatches(String methodPattern, String method) {
		// Each comma-separated entry is trimmed and empty entries are skipped; "*" accepts any
		// method, otherwise the comparison is exact and case-sensitive.
		for (String m : LIST_SPLITTER.split(methodPattern)) {
			if ("*".equals(m) || method.equals(m)) {
				return true;
			}
		}
		return false;
	}

	/** Returns true if the given path matches the given path pattern. */
	public boolean pathMatches(Pattern pathPattern, String path) {
		// matches() requires the whole path to fit the pattern, so "/users" does not match
		// "/users/1".
		return pathPattern.matcher(path).matches();
	}
}
