package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.format.ExtendedMessageFormatReplacer;
import com.taldezo.iam.core.misc.format.FormatterException;
import com.taldezo.iam.core.misc.renderer.saveaction.SaveAction;
import com.taldezo.iam.core.misc.renderer.saveaction.SaveActionConfig;
import com.taldezo.iam.core.misc.util.LanguageUtils;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.aspose.words.Document;
import com.aspose.words.FindReplaceOptions;
import com.aspose.words.IReplacingCallback;
import com.aspose.words.License;
import com.aspose.words.ReplaceAction;
import com.aspose.words.ReplacingArgs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class WordTemplateRendererBase
{
	private static final ELogger LOG=ELoggerFactory.getLogger(WordTemplateRendererBase.class);

	@FileProperty(description = "Specifies the name of the default Word template file.<p>Supported formats are: DOC, DOCX, RTF and ODF.</p>"
			+ "<p>The file name is either absolute or relative to the JVMs current"
			+ " directory.</p><p>Multiple templates for different languages can be specified with"
			+ " the property <prop>template</prop>. There must always be a default template.</p>",
			optional = false, assureExistence = true, exampleValues = "directory/default-language-template.doc")
	private File defaultTemplate;

	@PluginListProperty(description = "Language dependent templates taking precedence over the default template.<br/>Selectors must be"
			+ " chosen according to the ISO-2-letter language codes, i.e. \"fr\" for french.<br/>"
			+ " See also description of <prop>default-template</prop>.",
			optional = true)
	private List<LanguageSpecificTemplate> template;

	@PluginProperty(description = "Configures the output format and related settings for"
			+ " saving the document in the desired format, e.g. fonts.", optional = false)
	private SaveActionConfig saveOptions;

	private static boolean licenseInitialized;

	private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r?\\n");


	private static final String LICENSE = //
			"<?xml version=\"1.0\"?>\n" + //
					"<License>\n" + //
					"  <Data>\n" + //
					"    <LicensedTo>Example Vendor Ltd</LicensedTo>\n" + //
					"    <EmailTo>licensing@vendor.example</EmailTo>\n" + //
					"    <LicenseType>Site OEM</LicenseType>\n" + //
					"    <LicenseNote>Up To 20 Developers And Unlimited Deployment Locations</LicenseNote>\n" + //
					"    <OrderID>ORDER_ID_PLACEHOLDER</OrderID>\n" + //
					"    <UserID>USER_ID_PLACEHOLDER</UserID>\n" + //
					"    <OEM>This is a redistributable license</OEM>\n" + //
					"    <Products>\n" + //
					"      <Product>Aspose.Words for Java</Product>\n" + //
					"    </Products>\n" + //
					"    <EditionType>Enterprise</EditionType>\n" + //
					"    <SerialNumber>SERIAL_NUMBER_PLACEHOLDER</SerialNumber>\n" + //
					"    <SubscriptionExpiry>20220222</SubscriptionExpiry>\n" + //
					"    <LicenseVersion>3.0</LicenseVersion>\n" + //
					"    <LicenseInstructions>https://purchase.aspose.com/policies/use-license</LicenseInstructions>\n" + //
					"  </Data>\n" + //
					"  <Signature>LICENSE_SIGNATURE_PLACEHOLDER</Signature>\n" + //
					"</License>";
	/**
	 * Name of a parameter holding the current date.
	 */
	public static final String PARAM_CURRENT_DATE = "Now";


	public SaveAction getSaveAction()
	{
		return saveOptions.getSaveAction();
	}

	/**
	 * Constructor.
	 *
	 * @param defaultTemplate If the user's language is not specified, this specifies the default template to be used
	 * @param template        Optional list of language-specific templates used if the user's language is known
	 * @param saveOptions     Used to specify how files are to be saved
	 */
	public WordTemplateRendererBase(File defaultTemplate, List<LanguageSpecificTemplate> template,
			SaveActionConfig saveOptions)
	{
		this.defaultTemplate = defaultTemplate;
		this.template = template;
		this.saveOptions = saveOptions;
	}

	private Map<String, TemplateReference> documentsByLanguage = new HashMap<>();
	private TemplateReference defaultDocumentRef;


	@AfterConfigActivation
	void afterConfigActivation() throws InitializeException
	{
		initializeLicense();
		documentsByLanguage = new HashMap<>();
		defaultDocumentRef = new TemplateReference(defaultTemplate);

		if (template != null)
		{
			for (LanguageSpecificTemplate templ : template)
			{
				documentsByLanguage.put(templ.getLanguage(), new TemplateReference(templ.getTemplate()));
			}
		}
	}

	/**
	 * Applies the Aspose.Words license, once per JVM.
	 *
	 * @throws InitializeException on error
	 */
	public static void initializeLicense() throws InitializeException
	{
		if (licenseInitialized)
		{
			return;
		}

		InputStream licenseStream = new ByteArrayInputStream(LICENSE.getBytes(StandardCharsets.UTF_8));
		try
		{
			License license = new License();
			license.setLicense(licenseStream);
		}
		catch (Exception e)
		{
			LOG.error(LogTypes.CONFIGURATION_ERROR, "Error applying Aspose.Words license", e);
			throw new InitializeException("Error applying Aspose.Words license", e);
		}

		licenseInitialized = true;
	}


	/**
	 * Selects a document. Handles the client language, if any.
	 * If the document was modified, it is reloaded.
	 *
	 * @param language   Language to render the token list with
	 * @param parameters Map of parameters to replace in the rendered token list
	 * @return The selected document
	 * @throws IOException if there is an error with the user's template
	 */
	protected Document selectAndPrepareDocument(String language,
			Map<String, Object> parameters) throws IOException
	{
		Locale locale = LanguageUtils.getLocale(language);

		if (parameters == null)
		{
			parameters = Collections.emptyMap();
		}

		TemplateReference documentRef;

		if (language != null && documentsByLanguage.containsKey(language))
		{
			documentRef = documentsByLanguage.get(language);
		}
		else
		{
			documentRef = defaultDocumentRef;
		}

		LOG.debug(String.format("Using template: %s", LogUtil.quote(documentRef.fileReference.getAbsolutePath())));
		Document document = documentRef.getDocument();
		replaceParameters(document, parameters, locale);

		return document;
	}

	/**
	 * Goes through the document and replaces parameters with the corresponding values.
	 *
	 * @param document   The document
	 * @param parameters Map of parameters to replace in the rendered token list
	 * @param locale     Locale used for the client language
	 * @throws IOException if there is an error with the user's template
	 */
	protected void replaceParameters(Document document,
			Map<String, Object> parameters, Locale locale)
			throws IOException
	{
		try
		{
			FindReplaceOptions replaceOptions = new FindReplaceOptions();
			replaceOptions.setReplacingCallback(new ReplaceCallback(parameters, locale));
			document.getRange().replace(ExtendedMessageFormatReplacer.PARAMETER_PATTERN, "", replaceOptions);
		}
		catch (Exception e)
		{
			throw new IOException("Error replacing text in word file", e);
		}
	}

	/**
	 * Saves the document using the configured save action.
	 *
	 * @param document The document to save
	 * @param os       The OutputStream to write the document to
	 * @throws IOException if there is an error when saving
	 */
	protected synchronized void saveDocument(Document document,
			OutputStream os)
			throws IOException
	{
		getSaveAction().saveDocument(document, os);
	}

	/**
	 * The replacing callback for the replace method of the document's range, which is used to replace
	 * contextual data.
	 */
	public static final class ReplaceCallback implements IReplacingCallback
	{
		private final Map<String, Object> parameters;
		private final Locale locale;

		/**
		 * Constructor.
		 *
		 * @param parameters Map of parameters to replace
		 * @param locale     locale of the parameters
		 */
		public ReplaceCallback(Map<String, Object> parameters, Locale locale)
		{
			Objects.requireNonNull(parameters, "parameters must not be null");
			Objects.requireNonNull(locale, "locale must not be null");
			this.parameters = parameters;
			this.locale = locale;
		}

		@Override
		public int replacing(ReplacingArgs match)
		{
			Matcher matcher = match.getMatch();
			Optional<DocumentImage> documentImage = DocumentImage.documentImage(parameters, matcher.group(),
					matcher.group("PARAMETER"),
					Optional.ofNullable(matcher.group("ADDITIONALPARAMETERS")));

			if (documentImage.isPresent())
			{
				// Replace the contents of the shape with the image
				if (documentImage.get().insertShapeWithImage(match.getMatchNode()))
				{
					match.setReplacement("");
					return ReplaceAction.REPLACE;
				}

				return ReplaceAction.SKIP;
			}

			ExtendedMessageFormatReplacer.MatchResultReplacer mmf =
					new ExtendedMessageFormatReplacer.MatchResultReplacer(matcher.toMatchResult(), false);
			Optional<Object> optionalParamValue;

			try
			{
				optionalParamValue = mmf.getReplacement(parameters, locale);
			}
			catch (FormatterException e)
			{
				LOG.warn(LogTypes.PLUGIN_INFO, "Ignoring invalid format: '" + matcher.group() + "': " + e.getMessage(), e);
				return ReplaceAction.SKIP;
			}

			if (optionalParamValue.isEmpty())
			{
				match.setReplacement("");
				return ReplaceAction.REPLACE;
			}

			Object paramValue = optionalParamValue.get();
			match.setReplacement(normalizeValue(paramValue));
			return ReplaceAction.REPLACE;
		}

		private String normalizeValue(Object value)
		{
			String text = Objects.toString(value, "");
			// Escape ampersands in the replacement text
			text = text.replace("&", "&&");

			// Line breaks are replaced by vertical tabs
			return NEWLINE_PATTERN.matcher(text).replaceAll(Character.toString('\u000b'));
		}
	}

	/**
	 * Keeps a Document loaded from its file and reloads it when the file's modification timestamp changes.
	 * Only deep clones of the Document are handed out, so callers may modify them without affecting the
	 * loaded template.
	 */
	protected static class TemplateReference
	{
		private Document document;
		private final File fileReference;
		private long lastModifiedTimestamp;

		/**
		 * Tracks the modified timestamp of the file Object.
		 *
		 * @param fileReference The File Object to keep track of
		 * @throws InitializeException on error
		 */
		public TemplateReference(File fileReference) throws InitializeException
		{
			this.fileReference = fileReference;

			try
			{
				loadTemplate();
			}
			catch (IOException e)
			{
				throw new InitializeException("Error loading template: " + e.getMessage(), e);
			}
		}

		/**
		 * Retrieves the Document Object associated with this Reference Object and ensures that this Document
		 * represents the latest version of its file.
		 * <br>
		 * Returns a Deep Clone of said Document, so the caller can modify it without changing the contained
		 * Document Object.
		 *
		 * @return Deep Clone of this Object's Document
		 * @throws IOException if there is an error when loading the template
		 */
		public Document getDocument() throws IOException
		{
			if (fileReference.lastModified() != lastModifiedTimestamp)
			{
				loadTemplate();
				LOG.info("Reloaded template due to updated timestamp: " + fileReference.getAbsolutePath());
			}

			return document.deepClone();
		}

		private void loadTemplate() throws IOException
		{
			try
			{
				document = new Document(fileReference.getAbsolutePath());

				if (document.hasRevisions())
				{
					LOG.info(LogTypes.PLUGIN_INFO,
							"Word file '" + fileReference.getAbsolutePath() + "' contains revisions. Automatically" +
									" accepting.");
					document.acceptAllRevisions();
				}

				// Disable revisions
				document.setTrackRevisions(false);
				lastModifiedTimestamp = fileReference.lastModified();
			}
			catch (Exception e)
			{
				throw new IOException("Error loading template \"" + fileReference.getAbsolutePath() + "\": " + e.getMessage(), e);
			}
		}
	}
}
