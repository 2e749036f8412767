package com.taldezo.iam.login.app.misc.displaylanguage;

import com.taldezo.iam.common.application.configuration.language.LanguageSettings;

import java.util.Optional;

/**
 * DisplayLanguage.determine still checks each returned language against the valid languages and
 * ranks it by its source type's priority.
 */
public interface DisplayLanguageExtractor {
	/**
	 * Determines a language based on the given configuration of languages.
	 *
	 * @param languageSettings the available languages
	 * @return chosen language by this extractor if it was possible to evaluate, or empty if no language could be determined
	 */
	Optional<DisplayLanguage> extract(LanguageSettings languageSettings);
}
