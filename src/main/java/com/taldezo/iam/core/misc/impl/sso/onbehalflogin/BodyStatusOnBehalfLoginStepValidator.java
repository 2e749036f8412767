/*
 * Decides whether the HTTP response of one on-behalf login step counts as a success by searching
 * the response content with three pattern lists. validateStep reads the content once and runs the
 * technical-error list first, then the access-denied list, then the success list. The first hit
 * decides the outcome: a hit in either of the first two lists throws, and a hit in the success
 * list returns normally. If nothing matches at all, a step exception is thrown. The lists are set
 * through the Lombok builder, the all-args constructor or the package-private setters.
 */
package com.taldezo.iam.core.misc.impl.sso.onbehalflogin;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.hc.core5.http.ClassicHttpResponse;

/**
 * Evaluates the step response based on configured regular expressions. The validation is only successful if no error or
 * access denied pattern matches and one of the success patterns matches.
 *
 */
@Plugin(description = "Validates the HTTP response of a login step. "
		+ "If one of the patterns defined in \"successCases\" is found in the response "
		+ "and none of the other patterns (\"accessDeniedCases\" or \"technicalErrorCases\") are found, "
		+ "the validation is successful. "
		+ "More precisely, the following validation checks are performed in this order: "
		+ "<ol> "
		+ " <li> The technical error patterns are validated. In case one of the technical error patterns matches, the validation fails. </li> "
		+ " <li> The access denied patterns are matched. In case one of the access denied patterns matches, the validation fails with an access denied error. </li>  "
		+ " <li> In case one of the success patterns matches, the validation is successful. In case none of the success patterns match, the validation fails with a technical error. </li>"
		+ "</ol>")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class BodyStatusOnBehalfLoginStepValidator implements OnBehalfLoginStepValidator {
	private static final ELogger LOG = ELoggerFactory.getLogger(BodyStatusOnBehalfLoginStepValidator.class);
	/**
	 * Searched last. If this list is null or empty, every call fails, because validateStep only
	 * returns early on a success hit.
	 */
	@RegexListProperty(description = "After the error and access denied validation is finished, one of the success patterns must match in order that the validation is successful.", exampleElements = ".*@domain\\.com", matchAgainstWholeInput = false, optional = false)
	@Singular
	private List<Pattern> successCases;
	@RegexListProperty(description = "None of the access denied patterns are allowed to match the response or the validation fails with an access denied error.", exampleElements = ".*@not-allowed-domain\\.com", matchAgainstWholeInput = false, optional = true)
	@Singular
	private List<Pattern> accessDeniedCases;
	/**
	 * Checked before the access-denied list. A response containing both "error 404" and
	 * "user@not-allowed-domain.com" therefore fails as a technical error, not as access denied.
	 */
	@RegexListProperty(description = "The technical error patterns are validated first. None of the technical error patterns are allowed to match the response or the validation fails with a technical error.", exampleElements = {".*page not found.*", "error 404"}, matchAgainstWholeInput = false, optional = true)
	@Singular
	private List<Pattern> technicalErrorCases;

	@Override
	public void validateStep(ClassicHttpResponse httpResponse) throws OnBehalfLoginAccessDeniedException, OnBehalfLoginStepException {
		// Fails fast with a NullPointerException before any content is read.
		Preconditions.checkNotNull(httpResponse);
		String responseContent = OnBehalfUtils.extractResponseContent(httpResponse);
		// The order matters: each check throws on its first hit, so later lists are never
		// consulted once an earlier list matches.
		checkTechnicalErrorCases(responseContent);
		checkAccessDeniedCases(responseContent);

		// Guards against a null list, which the no-args constructor leaves in place. find()
		// accepts a match anywhere in the content, so ".*@domain\\.com" hits an address embedded
		// in a larger page.
		if (CollectionUtils.isNotEmpty(successCases)) {
			for (Pattern pattern : successCases) {
				if (pattern.matcher(responseContent).find()) {
					LOG.debug("Successfully validated step response " + httpResponse);
					return;
				}
			}
		}
		// Reached when the success list is null, is empty, or has no pattern found in the content.
		throw new OnBehalfLoginStepException("No error pattern, no access denied pattern and no success pattern was found in the responseContent.");
	}

	private void checkTechnicalErrorCases(String responseContent) throws OnBehalfLoginStepException {
		iterateThroughPatternList(technicalErrorCases, responseContent, "error pattern");
	}

	/**
	 * Rewraps the generic step exception so callers can tell a denial apart from a technical
	 * failure. The message, which names the matching pattern, is kept, and the original exception
	 * becomes the cause.
	 */
	private void checkAccessDeniedCases(String responseContent) throws OnBehalfLoginAccessDeniedException {
		try {
			iterateThroughPatternList(accessDeniedCases, responseContent, "access denied pattern");
		} catch (OnBehalfLoginStepException e) {
			throw new OnBehalfLoginAccessDeniedException(e.getMessage(), e);
		}
	}

	/**
	 * Shared by both negative checks. It throws on the first pattern found, in list order, and
	 * does nothing for a null or empty list. errorMessage only labels the kind of pattern in the
	 * exception text.
	 */
	private void iterateThroughPatternList(List<Pattern> patternList, String responseContent, String errorMessage) throws OnBehalfLoginStepException {
		if (CollectionUtils.isNotEmpty(patternList)) {
			for (Pattern pattern : patternList) {
				if (pattern.matcher(responseContent).find()) {
					throw new OnBehalfLoginStepException("The " + errorMessage + " \"" + pattern + "\" was found in the responseContent.");
				}
			}
		}
	}

	/**
	 * Package-private setters let tests swap a list after construction. The given list reference
	 * is stored as is.
	 */
	@VisibleForTesting
	void setSuccessCases(List<Pattern> successCases) {
		this.successCases = successCases;
	}

	@VisibleForTesting
	void setAccessDeniedCases(List<Pattern> accessDeniedCases) {
		this.accessDeniedCases = accessDeniedCases;
	}

	@VisibleForTesting
	void setTechnicalErrorCases(List<Pattern> technicalErrorCases) {
		this.technicalErrorCases = technicalErrorCases;
	}

}
