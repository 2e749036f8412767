package com.taldezo.iam.login.app.misc.displaylanguage;

import com.taldezo.iam.common.application.configuration.language.LanguageSettings;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Extracts the language from the {@code Accept-Language} header of the request.
 */
public class BrowserLanguageExtractor implements DisplayLanguageExtractor {

	private final HttpServletRequest request;

	public BrowserLanguageExtractor(HttpServletRequest request) {
		Objects.requireNonNull(request, "request must not be null");
		this.request = request;
	}

	@Override
	public Optional<DisplayLanguage> extract(LanguageSettings languageSettings) {
		// Only the first two characters count. For example, "de-CH,de;q=0.9" gives "de". Case is
		// kept, so "DE" stays "DE".
		String acceptedLanguagesHeader = request.getHeader("Accept-Language");
		// A blank header gives no candidate because DisplayLanguage rejects an empty code. A
		// non-blank header still has at least one character after trimming.
		if (StringUtils.isBlank(acceptedLanguagesHeader)) {
			return Optional.empty();
		}
		// only the first two characters of the header are used, weights and further languages are ignored
		return Optional.of(new DisplayLanguage(
				StringUtils.substring(
						StringUtils.trimToEmpty(acceptedLanguagesHeader),
						0,
						2),
				DisplayLanguageSourceType.BROWSER_LANGUAGE));
	}
}
