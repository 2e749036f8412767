/*
 * Supplies text templates to the base renderer from plugin configuration instead of files. The
 * configured default text is returned as the fallback template. Each language-specific entry is
 * added to a map keyed by its language code.
 */
package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.LogTypes;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Renders a language-dependent text with variable substitution.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SimpleTextRenderer extends AbstractTextRenderer
{
	private static final ELogger LOG=ELoggerFactory.getLogger(SimpleTextRenderer.class);

	/**
	 * Required by the plugin configuration and returned unchanged by loadDefaultTemplate.
	 */
	@StringProperty(description = "Specifies the default text.<p>Multiple templates for different languages can be specified with"
			+ " the property <prop>template</prop>. A default template has always to be specified.</p>",
			optional = false)
	private String defaultText;

	/**
	 * Optional; when it is null, only the default text is available.
	 */
	@PluginListProperty(description = "Language dependent text taking precedence over the default text.<br/>Selectors must be"
			+ " choosen according to the ISO-2-letter language codes, i.e. \"fr\" for french.<br/>"
			+ " See also description of <prop>default-text</prop>.",
			optional = true)
	private List<LanguageSpecificText> text;

	@Override
	protected void loadLanguageSpecificTemplates(Map<String, String> templateMap)
	{
		if (text != null)
		{
			for (LanguageSpecificText entry : text)
			{
				// Map.put replaces any earlier value, so if two entries name the same language the
				// later entry wins.
				templateMap.put(entry.getLanguage(), entry.getText());
				LOG.info(LogTypes.PLUGIN_INFO, "loaded text for language '" + entry.getLanguage() + "'");
			}
		}
	}

	@Override
	protected String loadDefaultTemplate() throws IOException
	{
		return defaultText;
	}
}
