/*
 * Applies one configured regular expression to a string value: transform replaces every match with
 * the replacement, and doesMatch reports whether the pattern occurs anywhere in the value. Both
 * rely on regex being set, and neither changes the object's state.
 */
package com.taldezo.iam.core.misc.impl.sso;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "The value transformer transforms a value with a regular expression (regex). "
						+ "Specifically, it searches for the specified pattern and replaces all "
						+ "matches with the replacement string (using the method "
						+ "<code>replaceAll(replacement)</code>).")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ValueTransformation {

	@RegexProperty(
			description = "<p>Regular expression to match the input value or part of it. "
							+ "The expression '(.+)' matches the whole string and saves it "
							+ "as a group which can be referenced as '$1' in the replacement "
							+ "expression.<br/>"
							+ "<b>Notice:</b> To match any string, always use "
							+ "\"(.+)\", and never \"(.*)\" since the latter also matches "
							+ "against the empty string and thus the replacement will be applied "
							+ "twice.</p>"
							+ "Examples:"
							+ "<ul>"
							+ "<li>To add the prefix 'IAM_', use Regex='^(.+)$' and "
							+ "Replacement='IAM_$1'.</li>"
							+ "<li>To remove all whitespace from the value, use Regex='\\s' and "
							+ "Replacement=''.</li>"
							+ "<li>To remove the domain part of an email address, use "
							+ "Regex='@.*$' and Replacement=''.</li>"
							+ "</ul>",
			optional = false,
			matchAgainstWholeInput = false,
			exampleValues = { "^(.+)$", "@.*$" })
	private Pattern regex;

	@StringProperty(
			description = "The expression to replace the matched text with. The first "
							+ "matching group of the regex is denoted '$1'.",
			optional = true)
	private String replacement;

	public String transform(@Nullable String original) {
		// Objects.toString turns a null original into the text 'null', which is then matched and
		// transformed like any other value.
		String validOriginal = Objects.toString(original);
		String validReplacement = Objects.toString(replacement, "");
		// Matcher.replaceAll treats '$' and '\' in the replacement as group references and
		// escapes.
		return regex.matcher(validOriginal).replaceAll(validReplacement);
	}

	public boolean doesMatch(@Nullable String original) {
		String validOriginal = Objects.toString(original);
		return regex.matcher(validOriginal).find();
	}
}
