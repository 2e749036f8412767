/*
 * Fills a Word template with the values of a token list and writes the result to an output stream,
 * and maps a token's index position to a challenge coordinate. renderTokenList copies the caller's
 * parameters and adds the current date, one entry per token, the generation date and the token
 * count. It then hands that map and the language to the inherited selectAndPrepareDocument, and
 * passes the resulting Document to saveDocument. The two configured properties, tokensPerRow and
 * zeroBasedRowIndices, are read only by getChallengeCoordinateFromIndexPosition. Rendering does
 * not use them.
 */
package com.taldezo.iam.core.misc.impl.renderer;

import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.renderer.LanguageSpecificTemplate;
import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.renderer.TokenRendererException;
import com.taldezo.iam.core.misc.renderer.WordTemplateRendererBase;
import com.taldezo.iam.core.misc.renderer.saveaction.SaveActionConfig;
import com.taldezo.iam.core.misc.tanserver.core.ChallengeCoordinate;
import com.taldezo.iam.core.misc.tanserver.core.PlainTokenList;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.aspose.words.Document;

import lombok.AllArgsConstructor;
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
 * The description text is what the plugin framework shows as documentation. Template files and
 * save options are held by WordTemplateRendererBase, and this class adds only the matrix layout
 * settings.
 */
@Plugin(displayName = "Word Template Token List Renderer", description = "Simple token list renderer using Aspose.Words to produce a file from a normal Microsoft Word file. Supported document types for the template are: DOC, DOCX, RTF and ODF. The format of the generated file is configurable."
        + "<h4>Report Parameters (${...})</h4>"
        + "<p>The word document may contain parameters as normal text elements that are replaced. Those parameters have the form <code>${<i>ParamName</i>}</code>.</p>"
        + "<p>This renderer also supports arbitrary <code>MessageFormat</code> patterns for all input parameters;"
        + " for example <code>${Now,date,short}</code> will effectively be interpreted as MessageFormat <code>{0,date,short}</code> with the single parameter <code>Now</code> from the parameter map."
        + " For more information about MessageFormat, please consult the MessageFormat javadoc.</p>"
        + "<p>There are multiple predefined properties that are always added to the parameter map:</p>"
        + "<ol>"
        + " <li><code>${ListId}</code> contains the token list's ID</li>"
        + " <li><code>${DateString}</code> contains the current date already formatted as string</li>"
        + " <li><code>${Now}</code> contains the current date as Date object</li>"
        + " <li><code>${ExpirationDate}</code> contains the token list's expiration date already formatted as string</li>"
        + " <li><code>${ExpirationDateObject}</code> contains the token list's expiration date as Date object</li>"
        + " <li><code>${ListGenerationDate}</code> contains the token list's generation date as Date object</li>"
        + " <li><code>${NumberOfTokens}</code> contains the total number of tokens in the current list</li>"
        + " <li><code>${T*}</code> contains a single token value, where <code>*</code> is an integer starting at zero. So the first token value will always be <code>${T0}</code> whereas the 100th token will be <code>${T99}</code></li>"
        + "</ol>"
        + "<p>Some of the above parameters contain a timestamp and can be used for both date and time display."
        + " Since this represents a <code>Date</code> object, it can be formatted directly using MessageFormat, for example:<br/>"
        + "<code>${Now,date,short}</code> displays a <i>short</i> date using the user's locale; for example: <code>09.01.12</code>.<br/>"
        + "Alternatively, a date format can be specified in a <code>SimpleDateFormat</code> compatible form, for example:<br/>"
        + "<code>${Now,date,dd.MM.yyyy}</code> resulting in <code>09.01.2012</code>.</p>"
        + "<p>This token list renderer allows to pass arbitrary parameters to the conversion engine: the"
        + " parameter map passed to the <code>renderTokenList()</code> method is forwarded to the report engine."
        + " Thus, when placing the parameter <code>Salutation</code> with value \"Dear Mr. Smith\" into the parameter map"
        + " when calling this renderer, you can display this value in the document using <code>${Salutation}</code>.</p>"
        + "<p>Adding images is also supported by adding an instance of"
        + " <code>BufferedImage</code> to the parameter map. This image replaces <i>the entire text node</i>"
        + " where the parameter was found and is inserted as an <i>inline image</i>. Make sure there's"
        + " enough place for that image in the template document.</p>"
        + "<h4>Handling Multiple Languages</h4>"
        + "You can have this renderer use different documents for rendering depending on a language."
        + "<br/>There must always be a <i>default template</i> configured which is used if there's no specific template"
        + " defined for the passed-in language. Additionally you can define a specific template for every "
        + "language expected."
        + "<br/>Templates are read in when the renderer is initialized and are kept in memory by the renderer."
        + " Thus, reusing the renderer instance improves efficiency as the document needn't be re-parsed on every call."
)
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
public class WordTemplateTokenListRenderer extends WordTemplateRendererBase implements TokenListRenderer {

    // Debug output in renderTokenList is guarded by isDebugEnabled, so the messages are only built
    // when debug logging is on.
    private static final ELogger LOGGER = ELoggerFactory.getLogger(WordTemplateTokenListRenderer.class);

    // Combined with a zero-based token index to form the parameter keys, so the third token is
    // stored under "T2".
    public static final String PARAM_TOKEN_PREFIX = "T";
    public static final String PARAM_NUMBER_OF_TOKENS = "NumberOfTokens";
    public static final String PARAM_LIST_GENERATION_DATE = "ListGenerationDate";

    // Used as the divisor and modulus in getChallengeCoordinateFromIndexPosition. The minValue of
    // 1 is what keeps that arithmetic away from division by zero.
    @IntegerProperty(description = "Specifies the number of tokens per row in the template."
            + "<br/>It has no influence on the rendered letter; the row labels are generated from the Word template."
            + " This property must be adjusted according to the letter design."
            + "<p>This property has no effect when using token lists or indexed lists.</p>",
            optional = true, minValue = 1, exampleValues = {4, 7, 10}, defaultValue = 10)
    private Integer tokensPerRow;

    // When false, getChallengeCoordinateFromIndexPosition adds one to the computed row, so the
    // first row is labelled "1" instead of "0".
    @BooleanProperty(description = "When using the plugin with matrix-cards, this property specifies whether the row labels start with 0"
            + " or 1.<p>This property is used to correctly translate the matrix card coordinates"
            + " back to internal indices. It has no influence on the rendered letter; the row labels are generated"
            + " from the Word template. This property must be adjusted according to the letter design."
            + "</p><p>This property has no effect when using token lists or indexed lists.</p>",
            optional = true, defaultValue = "false"
    )
    private boolean zeroBasedRowIndices;

    // Lombok generates a builder from this constructor's five parameters. The class-level
    // @AllArgsConstructor and @NoArgsConstructor provide the other construction paths.
    @Builder
    public WordTemplateTokenListRenderer(File defaultTemplate, List<LanguageSpecificTemplate> template,
                                         SaveActionConfig saveOptions, Integer tokensPerRow, boolean zeroBasedRowIndices) {
        // Template selection and save configuration are delegated to the base class. This
        // constructor only stores the layout settings.
        super(defaultTemplate, template, saveOptions);
        this.tokensPerRow = tokensPerRow;
        this.zeroBasedRowIndices = zeroBasedRowIndices;
    }

    @Override
    public void renderTokenList(PlainTokenList tokenList, TokenUserStructure struct, String language,
                                Map<String, Object> parameters, OutputStream os) throws TokenRendererException {
        // Only the token list and stream are mandatory. A null parameter map or language is passed
        // on without a check here.
        Objects.requireNonNull(tokenList, "tokenList is null");
        Objects.requireNonNull(os, "OutputStream is empty");

        // Prepare parameter map
        Map<String, Object> enhancedParameterMap;
        // Copying into a new HashMap leaves the caller's map unmodified, even though entries are
        // added below.
        if (parameters != null) {
            enhancedParameterMap = new HashMap<>(parameters);
        } else {
            enhancedParameterMap = new HashMap<>();
        }
        // add specific parameters
        enhancedParameterMap.put("Now", new Date());
        // Produces keys T0 to T(n-1). For a list of 3 tokens, that means T0, T1 and T2 hold the
        // token values.
        for (int i = 0; i < tokenList.getNumberOfTokens(); i++) {
            // These puts come after the copy, so a caller-supplied parameter with the same key,
            // such as "T0", "Now" or "NumberOfTokens", is replaced by the computed value.
            enhancedParameterMap.put(PARAM_TOKEN_PREFIX + i, tokenList.getToken(i).getValue());
        }
        enhancedParameterMap.put(WordTemplateTokenListRenderer.PARAM_LIST_GENERATION_DATE, tokenList.getGenerationDate());
        // Stored as an Integer, so a template can apply a MessageFormat number pattern to it.
        enhancedParameterMap.put(PARAM_NUMBER_OF_TOKENS, tokenList.getNumberOfTokens());

        //create file
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("creating token list file: replacing parameters in template");
        }
        Document document;
        try {
            // The language and the enriched map go to the base class, which picks the template and
            // replaces the ${...} parameters. Only an IOException from this step is converted to a
            // TokenRendererException.
            document = this.selectAndPrepareDocument(language, enhancedParameterMap);
        } catch (IOException e) {
            // The cause is kept, so the underlying I/O error stays visible to callers of
            // renderTokenList.
            throw new TokenRendererException("Error replacing parameters", e);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("creating token list file: saving document");
        }
        try {
            // Writes to the caller's stream. Closing the stream is not done in this method.
            this.saveDocument(document, os);
        } catch (IOException e) {
            // A failure here is reported with its own message, so callers can tell a save error
            // from a parameter replacement error.
            throw new TokenRendererException("Error saving document", e);
        }
    }

    // Translates a linear token index into a column and row on a matrix card laid out with
    // tokensPerRow columns per row.
    @Override
    public ChallengeCoordinate getChallengeCoordinateFromIndexPosition(int indexPosition) throws TokenRendererException {
        // Negative positions are rejected before the arithmetic. Otherwise Java's remainder and
        // division would produce a negative column and row.
        if (indexPosition < 0) {
            throw new TokenRendererException("illegal index position: " + indexPosition);
        }
        // Example with tokensPerRow = 10 and indexPosition = 23: the column index is 23 % 10 = 3
        // and the row index is 23 / 10 = 2.
        int colIndex = indexPosition % this.tokensPerRow;
        int rowIndex = indexPosition / this.tokensPerRow;
        // Continuing the example, with zeroBasedRowIndices false the row becomes 3. With true it
        // stays 2.
        if (!this.zeroBasedRowIndices) {
            rowIndex++;
        }
        // The column index is turned into a letter label by ChallengeCoordinate, and the row is
        // passed as its decimal string.
        return new ChallengeCoordinate(ChallengeCoordinate.getStandardLetterIdentifier(colIndex),
                Integer.toString(rowIndex));
    }
}
