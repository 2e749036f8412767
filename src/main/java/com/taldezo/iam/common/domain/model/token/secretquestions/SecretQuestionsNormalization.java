package com.taldezo.iam.common.domain.model.token.secretquestions;

import com.google.common.base.Preconditions;

import java.util.Locale;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;

/**
 * Represents the normalization functions applied to a secret question's answer before persisting it, or for comparison.
 * The chosen normalization is stored per answer.
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public enum SecretQuestionsNormalization {

	/** Does not apply any normalization. */
    OFF(      "",                              false, false),
    /** Simply <code>trims(.)</code> */
	TRIM(     "",                              false, true),
    /** {@code toLowerCase(.).trim()} */
    TRIM_CASEINSENSITIVE(       "",            true, true),
    /** {@code removeAll("\\s").toLowerCase().trim()} */
    TRIM_CASEINSENSITIVE_NOWHITESPACE(      "\\s",  true, true),
    /** {@code removeAll("[\\W\\s]").toLowerCase().trim()} */
    TRIM_CASEINSENSITIVE_NOWHITESPACE_NOSPECIALCHARS("[\\W\\s]",  true, true)
	;
	
	/**
	 * A regular expression whose matches are removed before lowercasing and trimming.
	 */
	String pattern;
	boolean lower;
	boolean trim;
	
	/**
	 * Normalizes the given string - <strong>without</strong> hashing or encrypting it.
	 */
	public String normalize(String answer) {
		// A null answer throws NullPointerException.
		Preconditions.checkNotNull(answer, "no answer to normalize");
		
		// Removal runs first. TRIM_CASEINSENSITIVE_NOWHITESPACE turns "  Blue Sky " into
		// "bluesky". \W also strips non-ASCII letters, so "Zoé!" becomes "zo".
		answer = answer.replaceAll(pattern, "");
		
		if (lower) {
			// Uses the JVM default locale, so the same answer can normalize differently under
			// another default.
			answer = answer.toLowerCase(Locale.getDefault());
		}
		
		if (trim) {
			answer = answer.trim();
		}
		
		return answer;
	}
	
}
