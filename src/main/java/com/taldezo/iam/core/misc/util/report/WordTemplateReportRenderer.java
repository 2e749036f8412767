package com.taldezo.iam.core.misc.util.report;

import com.taldezo.iam.core.misc.renderer.LanguageSpecificTemplate;
import com.taldezo.iam.core.misc.renderer.WordTemplateRendererBase;
import com.taldezo.iam.core.misc.renderer.saveaction.SaveActionConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.aspose.words.Document;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>This renderer implements the <code>ReportRenderer</code> interface using Aspose.Words to generate output files
 * from a normal Microsoft Word file (*.doc, *.docx, RTF, ODF).</p>
 *
 *
 * <h4>Report Parameters (${...})</h4>
 * <p>The word document may contain parameters as normal text elements that are replaced. Those parameters have the
 * form <code>${<i>ParamName</i>}</code>.</p>
 * <p>This renderer also supports arbitrary <code>MessageFormat</code> patterns for all input parameters;
 * for example <code>${Now,date,short}</code> will effectively be interpreted as MessageFormat <code>{0,date,short}</code>
 * with the single parameter <code>Now</code> from the parameter map. For more information about MessageFormat, please
 * consult the MessageFormat javadoc.</p>
 * <p>There is one predefined property that is always added to the parameter map:</p>
 * <ol>
 * 	<li><code>${Now}</code> contains the current timestamp and can be used for both date/time display.
 * 		Since this represents a <code>Date</code> object, it can be formatted directly using
 * 		MessageFormat, for example:
 * 		<br/>
 * 		<code>${Now,date,short}</code> displays a <i>short</i> date using the user's locale; for example: <code>09.01.12</code>.
 * 		<br/>
 * 		Alternatively, a date format can be specified in a <code>SimpleDateFormat</code>
 * 		compatible form, for example:
 * 		<br/>
 * 		<code>${Now,date,dd.MM.yyyy}</code> resulting in <code>09.01.2012</code>.
 * 	</li>
 * </ol>
 *
 * <p>This renderer allows you to pass several parameters to the engine: The form data is simply passed through to
 * the conversion engine. Thus, when passing in <code>Salutation</code> with value "Dear Mr. Smith", you can
 * display this value in the document using <code>${Salutation}</code>.</p>
 * <p>Adding images is also supported by adding an instance of <code>BufferedImage</code> to the parameter map.
 * This image replaces <i>the entire text node</i> where the parameter was found and is inserted as an <i>inline image</i>.
 * Make sure there's enough place for that image in the template document.</p>
 *
 * <h4>Handling Multiple Languages</h4>
 * You can have this renderer use different documents for rendering depending on a language.<br/>
 * There must always be a <i>default template</i> configured which is used if there's no specific template defined
 * for the passed-in language. Additionally you can define a specific template for every language expected.<br/>
 * Templates are read in when the renderer is initialized and are kept in memory by the renderer.
 * Thus, reusing the renderer instance improves efficiency as the document needn't be re-parsed on every call.
 */
@Plugin(displayName = "Word Template Report Renderer",
 description = "Simple report renderer using Aspose.Words to produce a file from a normal Microsoft Word file." +
		" Supported document types are: DOC, DOCX, RTF and ODF." +
		" The format of the generated file is configurable." +
		"<h4>Report Parameters (${...})</h4>" +
		"<p>The word document may contain parameters as normal text elements that are replaced. Those parameters have the" +
		" form <code>${<i>ParamName</i>}</code>.</p>" +
		"<p>This renderer also supports arbitrary <code>MessageFormat</code> patterns for all input parameters;" +
		" for example <code>${Now,date,short}</code> will effectively be interpreted as MessageFormat <code>{0,date,short}</code>" +
		" with the single parameter <code>Now</code> from the parameter map. For more information about MessageFormat, please" +
		" consult the MessageFormat javadoc.</p>" +
		"<p>There is one predefined property that is always added to the parameter map:</p>" +
		"<ol>" +
		" <li>" +
		"  <code>${Now}</code> contains the current timestamp and can be used for both date" +
		"   and time display. Since this represents a <code>Date</code> object," +
		"   it can be formatted directly using MessageFormat, for example:" +
		"<br/>" +
		"  <code>${Now,date,short}</code> displays a <i>short</i> date using the user's locale; for" +
		"   example: <code>09.01.12</code>." +
		"<br/>" +
		"  Alternatively, a date format can be specified in a <code>SimpleDateFormat</code>" +
		"   compatible form, for example:" +
		"<br/>" +
		"  <code>${Now,date,dd.MM.yyyy}</code> resulting in <code>09.01.2012</code>." +
		" </li>" +
		"</ol>" +
		"<p>This report renderer allows to pass arbitrary parameters to the conversion engine: the parameter map passed to" +
		" the <code>renderReport()</code> method is forwarded to the report engine. Thus, when placing the parameter" +
		" <code>Salutation</code> with value \"Dear Mr. Smith\" into the parameter map when calling this renderer," +
		" you can display this value in the document using <code>${Salutation}</code>.</p>" +
		"<p>Adding images is also supported by adding an instance of <code>BufferedImage</code> to the parameter map." +
		" This image replaces <i>the entire text node</i> where the parameter was found and is inserted as an <i>inline image</i>." +
		" Make sure there's enough place for that image in the template document.</p>" +
		"<h4>Handling Multiple Languages</h4>" +
		"You can have this renderer use different documents for rendering depending on a language.<br/>" +
		"There must always be a <i>default template</i> configured which is used if there's no specific template defined" +
		" for the passed-in language. Additionally you can define a specific template for every language expected.<br/>" +
		"Templates are read in when the renderer is initialized and are kept in memory by the renderer." +
		" Thus, reusing the renderer instance improves efficiency as the document needn't be re-parsed on every call.")
@NoArgsConstructor
public class WordTemplateReportRenderer extends WordTemplateRendererBase implements ReportRenderer {

	/** Class logger */
	private static final ELogger LOG = ELoggerFactory.getLogger(WordTemplateReportRenderer.class);

	/**
	 * Creates the report renderer. See the base class constructor for details.
	 * See {@link WordTemplateRendererBase#WordTemplateRendererBase(File, List, SaveActionConfig)}.
	 */
	@Builder
	public WordTemplateReportRenderer(File defaultTemplate, List<LanguageSpecificTemplate> template, SaveActionConfig saveOptions) {
		// All template and save configuration is handed to the base class unchanged, and this
		// constructor does no checks of its own.
		super(defaultTemplate, template, saveOptions);
	}

	@Override
	public String fileNameSuffix() {
		// The extension comes from the save action rather than a constant, so it follows the
		// configured save options.
		return getSaveAction().getFileNameExtension();
	}

	@Override
	public void renderReport(String language, Map<String, Object> parameters, OutputStream out) throws ReportRendererException {
		// A null stream fails here with a NullPointerException, before any template work is done.
		Objects.requireNonNull(out, "OutputStream is empty");

		// Ensure there is always a "Now" predefined attribute in the map:
		Map<String, Object> enhancedParameterMap;
		// The map is copied so that adding "Now" never modifies the caller's map and also works
		// when that map is read-only. Unlike the other renderers, null parameters are accepted and
		// give a map holding only "Now".
		if (parameters != null) {
			enhancedParameterMap = new HashMap<>(parameters);
		} else {
			enhancedParameterMap = new HashMap<>();
		}
		// The put comes after the copy, so a caller-supplied "Now" is always replaced by the
		// render time as a Date. This lets templates format it, for example with
		// ${Now,date,short}.
		enhancedParameterMap.put("Now", new Date());

		// Replace parameters:
		if (LOG.isDebugEnabled()) {
			LOG.debug("creating report: replacing parameters in template");
		}
		Document document;
		try {
			// The language is passed on unchanged and may be null.
			document = selectAndPrepareDocument(language, enhancedParameterMap);
		} catch (IOException e) {
			// I/O failures while preparing the template become a checked ReportRendererException,
			// so callers handle a single exception type. The message tells the replacement stage
			// apart from the saving stage.
			throw new ReportRendererException("Error replacing parameters", e);
		}

		// Save document in the configured format:
		if (LOG.isDebugEnabled()) {
			LOG.debug("creating report: saving document");
		}
		try {
			// The document is written into the caller's stream, which this method does not close.
			saveDocument(document, out);
		} catch (IOException e) {
			throw new ReportRendererException("Error saving document", e);
		}
	}

}
