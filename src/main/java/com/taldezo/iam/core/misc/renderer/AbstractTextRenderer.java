package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

/**
 * Abstract text renderer holding a map of templates. Subclasses need to provide them.
 */
public abstract class AbstractTextRenderer implements TextRenderer {

	/**
	 * Key under which the fallback template is stored, next to the language keys.
	 */
	private static final String DEFAULT_KEY = "default";

	private final Map<String, String> templatesByLanguage = new HashMap<>();

	@AfterConfigActivation
	void afterConfigActivation() throws IOException {
		// Cleared first so a re-activation does not keep templates from an earlier configuration.
		templatesByLanguage.clear();
		loadLanguageSpecificTemplates(templatesByLanguage);

		// Put after the subclass has filled the map, so any "default" entry the subclass added is
		// overwritten by loadDefaultTemplate.
		final String defaultTemplate = loadDefaultTemplate();
		templatesByLanguage.put(DEFAULT_KEY, defaultTemplate);
	}

	@Override
	public String renderToString(final String language, final Map<String, Object> parameters) {
		final String templateString = getTemplateForLanguage(language);
		// Without parameters the template is returned as loaded, with no substitution.
		if (parameters != null) {
			return replaceParameters(templateString, parameters);
		}
		return templateString;
	}

	/**
	 * @param templates inserts templates into the templatesByLanguage map here
	 */
	protected abstract void loadLanguageSpecificTemplates(Map<String, String> templates) throws IOException;

	/**
	 * @return default template that is used when no language specific template exists
	 */
	protected abstract String loadDefaultTemplate() throws IOException;

	String replaceParameters(final String templateString, final Map<String, Object> parameters) {
		// Replaces ${name} placeholders from the map; placeholders with no matching key stay as
		// they are.
		return StringSubstitutor.replace(templateString, parameters);
	}

	// language may be null. In that case the default template is used
	private String getTemplateForLanguage(final String language) {
		// A null or unknown language falls back to the "default" template.
		return templatesByLanguage.containsKey(language) ? templatesByLanguage.get(language) : templatesByLanguage.get(DEFAULT_KEY);
	}
}
