/*
 * Reads text templates from UTF-8 files for the base renderer. The default template file supplies
 * the fallback text, and each language-specific entry's file is read and stored in a map under its
 * language code. Both paths go through readFile, so every template is decoded with the charset
 * named in the property description.
 */
package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.config.LogTypes;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.io.FileUtils;

@Plugin(description = "Renders a language-dependent text file with variable substitution.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TextFileRenderer extends AbstractTextRenderer
{
	private static final ELogger LOG=ELoggerFactory.getLogger(TextFileRenderer.class);

	/**
	 * Used both in the property description and in readFile, so the documented encoding and the
	 * one used to decode files stay the same.
	 */
	private static final String FILE_ENCODING = "UTF-8";

	@FileProperty(description = "Specifies the default template file.<p>The file has to be a simple text file in "
			+ FILE_ENCODING + " encoding.</p>"
			+ "<p>The file name is either absolute or relative to the JVMs current"
			+ " directory.</p><p>Multiple templates for different languages can be specified with"
			+ " the property <prop>template</prop>. A default template has always to be specified.</p>",
			optional = false, assureExistence = true, exampleValues = "directory/default-language-template.txt")
	private File defaultTemplate;

	@PluginListProperty(description = "Language dependent templates taking precedence over the default template.<br/>Selectors must be"
			+ " choosen according to the ISO-2-letter language codes, i.e. \"fr\" for french.<br/>"
			+ " See also description of <prop>default-template</prop>.",
			optional = true)
	private List<LanguageSpecificTemplate> template;

	@Override
	protected void loadLanguageSpecificTemplates(Map<String, String> templateMap) throws IOException
	{
		// With no language-specific templates configured, the map is left untouched.
		if (template != null)
		{
			for (LanguageSpecificTemplate entry : template)
			{
				// An IOException here stops the loop and propagates; entries read before the
				// failing file stay in the map.
				String text = readFile(entry.getTemplate());
				// A repeated language code overwrites the earlier entry, so the last listed file
				// wins.
				templateMap.put(entry.getLanguage(), text);
				LOG.info(LogTypes.PLUGIN_INFO, "loaded template '" + entry.getTemplate().getAbsolutePath() +
						"' for language '" + entry.getLanguage() + "'");
			}
		}
	}

	@Override
	protected String loadDefaultTemplate() throws IOException
	{
		return readFile(defaultTemplate);
	}

	/**
	 * Reads the whole file into one string in memory; a missing or unreadable file raises
	 * IOException.
	 */
	String readFile(File f) throws IOException
	{
		return FileUtils.readFileToString(f, FILE_ENCODING);
	}
}
