package com.taldezo.iam.login.app.misc.displaylanguage;

import com.taldezo.iam.common.application.configuration.language.LanguageSettings;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@SuppressWarnings("squid:S1948")
public final class DisplayLanguage implements Serializable {

	private static final ELogger LOG = ELoggerFactory.getLogger(DisplayLanguage.class);

	private final String language;
	private final DisplayLanguageSourceType sourceType;

	/**
	 * Rejects null and empty codes, so every instance has a non-empty language and a source type.
	 */
	public DisplayLanguage(String language, DisplayLanguageSourceType sourceType) {
		Objects.requireNonNull(language, "language must not be null");
		Validate.notEmpty(language, "language must not be empty");
		Objects.requireNonNull(sourceType, "sourceType must not be null");
		this.language = language;
		this.sourceType = sourceType;
	}

	/**
	 * @return the language code (en, de, fr, ...)
	 */
	public String getLanguage() {
		return language;
	}

	public DisplayLanguageSourceType getSourceType() {
		return sourceType;
	}

	/**
	 * Determine the best display language based on the given {@code extractors}.
	 *
	 * @param languageSettings configuration of available languages
	 * @param extractors       the extractors to determine which language has to be used
	 * @return a DisplayLanguage describing which language has to be used and the source of the decision
	 */
	public static DisplayLanguage determine(LanguageSettings languageSettings,
	                                        DisplayLanguageExtractor... extractors) {
		// The configured default is the starting result and is not checked against the valid
		// languages. A null or empty default makes the constructor throw.
		DisplayLanguage result = new DisplayLanguage(
				languageSettings.getDefaultLanguage(),
				DisplayLanguageSourceType.DEFAULT_LANGUAGE);
		// The class defines no equals or hashCode, so the set keeps every candidate. Its iteration
		// order does not follow priority.
		Set<DisplayLanguage> displayLanguagesByPriority = new HashSet<>();
		if (extractors != null) {
			for (DisplayLanguageExtractor displayLanguageExtractor : extractors) {
				Optional<DisplayLanguage> candidate = displayLanguageExtractor.extract(languageSettings);
				if (candidate.isPresent()) {
					displayLanguagesByPriority.add(candidate.get());
				}
			}
		}

		for (DisplayLanguage candidate : displayLanguagesByPriority) {
			// Candidates may come in any order. Only an equal or higher priority replaces the
			// result, so a lower one never displaces a valid higher-priority candidate. An invalid
			// candidate leaves the current result and its priority unchanged.
			if (candidate.getSourceType().getPriority() >= result.getSourceType().getPriority()) {
				// only use if priority is greater or equals than the current result
				if (languageSettings.isLanguageValid(candidate.getLanguage())) {
					result = candidate;
				} else {
					logInvalidLanguage(candidate, languageSettings);
				}
			}
		}

		return result;
	}

	private static void logInvalidLanguage(DisplayLanguage invalidLanguage, LanguageSettings languageSettings) {
		LOG.debug("Ignoring " + invalidLanguage.toString() + " because it is not in the list of valid languages: "
				+ languageSettings.getValidLanguages());
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append("language", language)
				.append("priority", sourceType.getPriority())
				.append("source", sourceType.name())
				.toString();
	}
}
