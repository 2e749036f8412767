/*
 * Matches candidate strings against a search term by removing every character other than ASCII
 * letters and digits from both, then testing case-insensitive containment. For example, the term
 * "foo-bar" becomes "foobar" and matches "My FooBar!".
 */
package com.taldezo.iam.plugin.framework.misc.config.search;

import static lombok.AccessLevel.PACKAGE;
import static lombok.AccessLevel.PRIVATE;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.Validate.notEmpty;

import java.util.regex.Pattern;

import org.apache.commons.lang3.Strings;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = PRIVATE)
final class SearchTerm {

	private static final Pattern SPECIAL_CHARS = Pattern.compile("[^a-zA-Z0-9]");

	static SearchTerm searchTerm(String term) {
		// Only null or empty input is rejected here. A term made only of special characters, such
		// as "--", is stored as "", which every non-blank candidate contains.
		notEmpty(term, "search term empty or null");
		return new SearchTerm(replaceSpecialChars(term));
	}

	@Getter(PACKAGE)
	private final String term;

	boolean matches(String candidate) {
		return isNotBlank(candidate) && Strings.CI.contains(replaceSpecialChars(candidate), term);
	}

	private static String replaceSpecialChars(String string) {
		return SPECIAL_CHARS.matcher(string).replaceAll("");
	}

}
