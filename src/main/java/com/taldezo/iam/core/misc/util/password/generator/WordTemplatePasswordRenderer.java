package com.taldezo.iam.core.misc.util.password.generator;

import com.taldezo.iam.core.misc.renderer.LanguageSpecificTemplate;
import com.taldezo.iam.core.misc.renderer.WordTemplateRendererBase;
import com.taldezo.iam.core.misc.renderer.saveaction.SaveActionConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.aspose.words.Document;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.Validate;

/**
 * Simple password renderer using Aspose.Words to produce a file from a normal Microsoft Word file.
 * Supported document types for the template are: DOC, DOCX, RTF and ODF. The format of the
 * generated file is configurable.
 *
 * <h4>Report Parameters (${...})</h4>
 * <p>The word document may contain parameters as normal text elements that are replaced.
 * Those parameters have the form <code>${<i>ParamName</i>}</code>.</p>
 *
 * <p>This renderer also supports arbitrary <code>MessageFormat</code> patterns for all input parameters; for example
 * <code>${Now,date,short}</code> will effectively be interpreted as MessageFormat <code>{0,date,short}</code>
 * with the single parameter <code>Now</code> from the parameter map. For more information about MessageFormat,
 * please consult the MessageFormat javadoc.</p>
 *
 * <p>There are two predefined properties that are always added to the parameter map:</p>
 * <ol>
 * <li><code>${PlainPassword}</code> contains the plain text password to display</li>
 * <li>
 *   <code>${Now}</code> contains the current timestamp and can be used for both date
 *   and time display. Since this represents a <code>Date</code> object,
 *   it can be formatted directly using MessageFormat, for example:<br/>
 *   <code>${Now,date,short}</code> displays a <i>short</i> date using the user's locale; for
 *   example: <code>09.01.12</code>.<br/>
 *   Alternatively, a date format can be specified in a <code>SimpleDateFormat</code>
 *   compatible form, for example:<br/>
 *   <code>${Now,date,dd.MM.yyyy}</code> resulting in <code>09.01.2012</code>.
 * </li>
 * </ol>
 *
 * <p>This password renderer allows to pass arbitrary parameters to the conversion engine:
 * the parameter map passed to the <code>renderPassword()</code> method is forwarded to the report engine.
 * Thus, when placing the parameter <code>Salutation</code> with value "Dear Mr. Smith" into the parameter
 * map when calling this renderer, you can display this value in the document using <code>${Salutation}</code>.</p>
 *
 * <p>Adding images is also supported by adding an instance of <code>BufferedImage</code> to the parameter map.
 * This image replaces <i>the entire text node</i> where the parameter was found and is inserted as an <i>inline image</i>.
 * Make sure there's enough place for that image in the template document.</p>
 *
 * <h4>Handling Multiple Languages</h4>
 * You can have this renderer use different documents for rendering depending on a language.<br/>
 * There must always be a <i>default template</i> configured which is used if there's no specific template defined
 * for the passed-in language. Additionally you can define a specific template for every
 * language expected.<br/>
 * Templates are read in when the renderer is initialized and are kept in memory by the renderer. Thus,
 * reusing the renderer instance improves efficiency as the document needn't be re-parsed on every call.
 */
@Plugin(
    displayName = "Word Template Password Renderer",
    description = "Simple password renderer using Aspose.Words"
            + " to produce a file from a normal Microsoft Word file."
            + " Supported document types for the template are: DOC, DOCX, RTF and ODF."
            + " The format of the generated file is configurable."
            + "<h4>Report Parameters (${...})</h4>"
            +   "<p>The word document may contain parameters as normal text elements that are replaced."
            +   " Those parameters have the form <code>${<i>ParamName</i>}</code>.</p>"
            +   "<p>This renderer also supports arbitrary <code>MessageFormat</code> patterns for all input parameters; for example"
            +   " <code>${Now,date,short}</code> will effectively be interpreted as MessageFormat <code>{0,date,short}</code>"
            +   " with the single parameter <code>Now</code> from the parameter map. For more information about MessageFormat,"
            +   " please consult the MessageFormat"
            +   " javadoc.</p>"
            +   "<p>There are two predefined properties that are always added to the parameter map:</p>"
            +   "<ol>"
            +   " <li><code>${PlainPassword}</code> contains the plain text password to display</li>"
            +   " <li>"
            +   "  <code>${Now}</code> contains the current timestamp and can be used for both date"
            +   "   and time display. Since this represents a <code>Date</code> object,"
            +   "   it can be formatted directly using MessageFormat, for example:<br/>"
            +   "  <code>${Now,date,short}</code> displays a <i>short</i> date using the user's locale; for"
            +   "   example: <code>09.01.12</code>.<br/>"
            +   "  Alternatively, a date format can be specified in a <code>SimpleDateFormat</code>"
            +   "   compatible form, for example:<br/>"
            +   "  <code>${Now,date,dd.MM.yyyy}</code> resulting in <code>09.01.2012</code>."
            +   " </li>"
            +   "</ol>"
            +   "<p>This password renderer allows to pass arbitrary parameters to the conversion engine:"
            +   " the parameter map passed to the <code>renderPassword()</code> method is forwarded to the report engine."
            +   " Thus, when placing the parameter <code>Salutation</code> with value \"Dear Mr. Smith\" into the parameter"
            +   " map when calling this renderer, you can display this value in the document using <code>${Salutation}</code>.</p>"
            +   "<p>Adding images is also supported by adding an instance of <code>BufferedImage</code> to the parameter map."
            +   " This image replaces <i>the entire text node</i> where the parameter was found and is inserted as an <i>inline image</i>."
            +   " Make sure there's enough place for that image in the template document.</p>"
            + "<h4>Handling Multiple Languages</h4>"
            + "You can have this renderer use different documents for rendering depending on a language.<br/>"
            + "There must always be a <i>default template</i> configured which is used if there's no specific"
            + " template defined for the passed-in language. Additionally you can define a specific"
            + " template for every language expected.<br/>"
            + "Templates are read in when the renderer is initialized and are kept in memory by the renderer. Thus,"
            + " reusing the renderer instance improves efficiency as the document needn't be re-parsed on every call."
)
@NoArgsConstructor
public class WordTemplatePasswordRenderer extends WordTemplateRendererBase implements PasswordRenderer {

    /** Official logger for this type. */
    private static final ELogger LOGGER = ELoggerFactory.getLogger(WordTemplatePasswordRenderer.class);

    /** Name of parameter containing the plaintext password in the parameter map. */
    public static final String PARAM_PASSWORD = "PlainPassword";

    // Lombok generates the builder from this constructor's three arguments; the no-argument
    // constructor exists alongside it.
    @Builder
    public WordTemplatePasswordRenderer(File defaultTemplate, List<LanguageSpecificTemplate> template,
            SaveActionConfig saveOptions) {
        super(defaultTemplate, template, saveOptions);
    }

    /** {@inheritDoc} */
    @Override
    public void renderPassword(String plainPassword, String language, Map<String, Object> parameterMap, OutputStream os)
    throws PasswordRendererException {

        // check parameters
        Validate.notEmpty(plainPassword, "plainPassword is empty");
        // Together with the check above, a null or empty password or a null stream fails with an
        // unchecked exception, not PasswordRendererException.
        Objects.requireNonNull(os, "OutputStream is empty");

        // create copy of incoming map here to add parameters to that map
        final Map<String, Object> enhancedParameterMap;
        // A null map is accepted and treated as empty.
        if (parameterMap != null) {
            // The copy leaves the caller's map untouched; the entries added below go only into the
            // copy.
            enhancedParameterMap = new HashMap<>(parameterMap);
        } else {
            enhancedParameterMap = new HashMap<>();
        }

        // add predefined parameters
        enhancedParameterMap.put(PARAM_PASSWORD, plainPassword);
        // These two entries are added after copying, so they override any caller entries named
        // PlainPassword or Now. One Date is created per call, so every ${Now} in a document shows
        // the same instant.
        enhancedParameterMap.put("Now", new Date());

        // generate report
        Document document;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("creating password file: replacing parameters in template");
        }
        try {
            // The language and the enhanced map are handed to the base class. Any IOException from
            // there is reported as a parameter replacement error.
            document = selectAndPrepareDocument(language, enhancedParameterMap);
        } catch (IOException e) {
            throw new PasswordRendererException("Error replacing parameters", e);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("creating password file: saving document");
        }
        // Separate try blocks keep the two failure messages apart, so the log shows whether
        // preparing or saving failed.
        try {
            // The stream is written but not closed here; the caller owns it.
            saveDocument(document, os);
        } catch (IOException e) {
            throw new PasswordRendererException("Error saving document", e);
        }
    }

}
