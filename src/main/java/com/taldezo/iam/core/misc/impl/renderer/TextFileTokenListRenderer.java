package com.taldezo.iam.core.misc.impl.renderer;

import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.core.misc.renderer.TokenListRenderer;
import com.taldezo.iam.core.misc.renderer.TokenRendererException;
import com.taldezo.iam.core.misc.tanserver.core.ChallengeCoordinate;
import com.taldezo.iam.core.misc.tanserver.core.PlainTokenList;
import com.taldezo.iam.core.misc.tanserver.core.TanServerToken;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Configurable renderer that renders a token list as a simple text file.
 *
 */
@Plugin(description = "Configurable renderer that renders a token list as a simple text file.")
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = "Matrixcard")
public class TextFileTokenListRenderer implements TokenListRenderer {

	// ----------------------------------------------------------------------------------------------------------------
	// Configuration Fields
	// ----------------------------------------------------------------------------------------------------------------

	@StringProperty(
			description = "Specifies whether a line break should be done in Windows-Style (carriage return followed by"
					+ " line feed) or in Unix-Style (new line only).",
			optional = true,
			allowedValues = {"WINDOWS-STYLE", "UNIX-STYLE"},
			defaultValue = "UNIX-STYLE")
	private String lineBreakStyle;

	@IntegerProperty(
			description = "The number of blank lines between lines of tokens.",
			optional = true,
			minValue = 0,
			defaultValue = 1,
			exampleValues = {0, 1, 12})
	private Integer separationLines;

	@IntegerProperty(description = "Number of blank lines on top of the page.",
			optional = true,
			minValue = 0,
			defaultValue = 2,
			exampleValues = {0, 1, 12})
	private Integer topMargin;

	@IntegerProperty(
			description = "Number of blanks on the left of each line.",
			optional = true,
			minValue = 0,
			defaultValue = 2,
			exampleValues = {0, 1, 12})
	private Integer leftMargin;

	@IntegerProperty(
			description = "The number of blank lines between header and list.",
			optional = true,
			minValue = 0,
			defaultValue = 3,
			exampleValues = {0, 1, 12})
	private Integer headerSeparationLines;

	@IntegerProperty(description = "Number of spaces between tokens.",
			optional = true,
			minValue = 0,
			defaultValue = 2,
			exampleValues = {0, 1, 12})
	private Integer spacesBetweenTokens;

	@IntegerProperty(
			description = "Number of tokens on each line.",
			optional = true,
			minValue = 1,
			defaultValue = 10,
			exampleValues = {1, 12})
	private Integer tokensPerLine;

	@EnumProperty(
			description = "Determines the way the list is rendered:"
					+ "<ul>" + "<li><b>Standard:</b> Token list without indices.</li>"
					+ "<li><b>Indexed:</b> Token list with indices.</li>"
					+ "<li><b>Matrix:</b> Token Matrix.</li>" + "</ul>",
			optional = true,
			// the EnumProperty automatically converts the String from the configuration to the enum constant: the enum
			// value name is taken "as is", i.e. no lower/upper case conversion is made: if the configuration default
			// value is "STANDARD", the enum constant needs to be named "STANDARD" not "Standard".
			defaultValue = "STANDARD"
	)
	private ListMode listMode;

	// ----------------------------------------------------------------------------------------------------------------
	// Non-Configuration Fields
	// ----------------------------------------------------------------------------------------------------------------

	private byte[] lineBreakByte;

	public enum ListMode {
		STANDARD, INDEXED, MATRIX,
	}

	@Builder
	public TextFileTokenListRenderer(String lineBreakStyle, Integer separationLines, Integer topMargin,
			Integer leftMargin, Integer headerSeparationLines, Integer spacesBetweenTokens, Integer tokensPerLine,
			ListMode listMode) {
		// Fields are stored as given, with no default or validation applied here. lineBreakByte
		// stays unset until postProcessConfiguration runs.
		this.lineBreakStyle = lineBreakStyle;
		this.separationLines = separationLines;
		this.topMargin = topMargin;
		this.leftMargin = leftMargin;
		this.headerSeparationLines = headerSeparationLines;
		this.spacesBetweenTokens = spacesBetweenTokens;
		this.tokensPerLine = tokensPerLine;
		this.listMode = listMode;
	}


	// ----------------------------------------------------------------------------------------------------------------
	// Implementation of TokenListRenderer
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 *
	 * @param tokenList
	 * @param struct
	 * @param language    - not used
	 * @param parameters  - not used
	 * @param os
	 */
	@Override
	public void renderTokenList(PlainTokenList tokenList, TokenUserStructure struct, String language,
			Map<String, Object> parameters, OutputStream os) throws TokenRendererException {
		// Null arguments are reported as IllegalArgumentException; only I/O failures are wrapped
		// in TokenRendererException.
		if (tokenList == null) {
			throw new IllegalArgumentException("token list null");
		} else if (struct == null) {
			throw new IllegalArgumentException("token user structure null");
		} else if (os == null) {
			throw new IllegalArgumentException("output stream null");
		}

		// The header must precede the list. The stream is flushed but not closed, so the caller
		// keeps ownership of it.
		try {
			printHeader(tokenList, struct, os);
			printList(tokenList, os);
			os.flush();
		} catch (IOException ioex) {
			throw new TokenRendererException(
					"exception while rendering list \"" + tokenList.getIdentification() + "\" for user \""
							+ struct.getUid() + "\"",
					ioex);
		}

	}

	/**
	 * {@inheritDoc}
	 * Depending on how the rendering mode is selected, the numbering of un-indexed tokens may by different from the
	 * way it is done in token matrix cards: If {@link #listMode} is not set to matrix, multiple row indices are
	 * possible, e.g.
	 *
	 * <pre>
	 *
	 *         1 & AAAAAAAAA                         BBBBBBBBB
	 *         2   AAAAAAAAA      ==>                BBBBBBBBB
	 *         3   AAAAAAAAA                         BBBBBBBBB
	 *         4   BBBBBBBBB
	 *         5   BBBBBBBBB
	 *         6   BBBBBBBBB
	 * </pre>
	 *
	 * @throws TokenRendererException if a challenge coordinate cannot be generated
	 */
	@Override
	public ChallengeCoordinate getChallengeCoordinateFromIndexPosition(int indexPosition) throws TokenRendererException {
		if (indexPosition < 0) {
			throw new TokenRendererException("illegal index position: " + indexPosition);
		}
		int colIndex = indexPosition % tokensPerLine;
		int rowIndex = indexPosition / tokensPerLine;
		// The row gives the letter and the column gives the 1-based number, matching the matrix
		// layout: row labels count up from 'A' and header columns are numbered from 1. With
		// tokensPerLine 10, index 23 yields row index 2 and column "4".
		return new ChallengeCoordinate(ChallengeCoordinate.getStandardLetterIdentifier(rowIndex),
				Integer.toString(colIndex + 1));
	}

	// ----------------------------------------------------------------------------------------------------------------
	// Private Services
	// ----------------------------------------------------------------------------------------------------------------

	private void printHeader(PlainTokenList tokenList, TokenUserStructure struct, OutputStream os) throws IOException {
		// Every line break also writes the left margin, so the header line after the top margin is
		// indented too.
		assert tokenList != null;
		assert struct != null;
		assert os != null;

		// Print Top Margin
		for (int i = 0; i < topMargin; i++) {
			printNewLineAndLeftMargin(os);
		}

		// Print "UID / ID [Date]"
		StringBuilder sb = new StringBuilder();
		sb.append(struct.getUid());
		sb.append(" / ");
		sb.append(tokenList.getIdentification());
		sb.append(" [");
		// The header reads "uid / id [yyyy/MM/dd - HH:mm:ss]". FastDateFormat instances are cached
		// and thread-safe, so calling getInstance on each render is cheap.
		sb.append(FastDateFormat.getInstance("yyyy/MM/dd - HH:mm:ss").format(tokenList.getGenerationDate()));
		sb.append(']');
		// Bytes use the platform default charset, so the output encoding depends on the JVM that
		// runs this.
		os.write(sb.toString().getBytes(Charset.defaultCharset()));

		// Print separation lines
		for (int i = 0; i < headerSeparationLines; i++) {
			printNewLineAndLeftMargin(os);
		}
	}


	private void printList(PlainTokenList tokenList, OutputStream os) throws IOException, TokenRendererException {
		assert tokenList != null;
		assert os != null;
		// A null or unmatched listMode ends in a TokenRendererException, and the header has
		// already been written to os by then.
		if (listMode == ListMode.STANDARD) {
			printListStandard(tokenList, os);
		} else if (listMode == ListMode.INDEXED) {
			printListIndexed(tokenList, os);
		} else if (listMode == ListMode.MATRIX) {
			printListMatrix(tokenList, os);
		} else {
			throw new TokenRendererException("unknown rendering type: \"" + listMode + "\"");
		}
		// Ends the output with one more line break after the mode's own trailing break.
		printNewLineAndLeftMargin(os);
	}


	private void printListStandard(PlainTokenList list, OutputStream os) throws IOException {
		assert list != null;
		assert os != null;

		// Every token is right-padded to the longest token's width so that columns line up across
		// lines.
		int longestTokenLength = lengthOfLongesToken(list);
		int posInList = 0;
		StringBuffer line = new StringBuffer();

		while (posInList < list.getNumberOfTokens()) {

			// append token
			appendPaddedToken(line, list.getToken(posInList).getValue(), longestTokenLength);
			// Every token, including the last one on a line, is followed by the separating spaces,
			// so lines carry trailing blanks.
			line.append(" ".repeat(Math.max(0, spacesBetweenTokens)));

			posInList++;

			// check if we have one full line
			if (posInList % tokensPerLine == 0) {
				os.write(line.toString().getBytes(Charset.defaultCharset()));
				line = new StringBuffer();
				// print a lines separating lines
				printNewLineAndLeftMargin(os);
				for (int i = 0; i < separationLines; i++) {
					printNewLineAndLeftMargin(os);
				}
			}
		}
		// write the last, incomplete line
		if (line.length() > 0) {
			os.write(line.toString().getBytes(Charset.defaultCharset()));
		}
		printNewLineAndLeftMargin(os);
	}

	private void printListIndexed(PlainTokenList list, OutputStream os) throws IOException {
		assert list != null;
		assert os != null;

		int longestTokenLength = lengthOfLongesToken(list);
		// Index width comes from the highest index, numberOfTokens - 1. For example, 100 tokens
		// give "99", so indices print as "00" to "99". These indices are zero-based, unlike the
		// 1-based column numbers of challenge coordinates.
		int longestIndexLength = Integer.toString(list.getNumberOfTokens() - 1).length();
		int posInList = 0;
		StringBuffer line = new StringBuffer();

		while (posInList < list.getNumberOfTokens()) {

			// append token
			appendPaddedIndex(line, Integer.toString(posInList), longestIndexLength);
			line.append(" : ");
			appendPaddedToken(line, list.getToken(posInList).getValue(), longestTokenLength);
			line.append(" ".repeat(Math.max(0, spacesBetweenTokens)));

			posInList++;

			// check if we have one full line
			if (posInList % tokensPerLine == 0) {
				os.write(line.toString().getBytes(Charset.defaultCharset()));
				line = new StringBuffer();
				// print a lines separating lines
				printNewLineAndLeftMargin(os);
				for (int i = 0; i < separationLines; i++) {
					printNewLineAndLeftMargin(os);
				}
			}

		}
		// write the last, incomplete line
		if (line.length() > 0) {
			os.write(line.toString().getBytes(Charset.defaultCharset()));
		}
		printNewLineAndLeftMargin(os);
	}


	private void printListMatrix(PlainTokenList list, OutputStream os) throws IOException, TokenRendererException {
		assert list != null;
		assert os != null;

		// Check the number of rows in this tokenList (this version of the matrix card only supports A-Z)
		int numberOfRows = list.getNumberOfTokens() / tokensPerLine
				+ ((list.getNumberOfTokens() % tokensPerLine == 0) ? 0 : 1);

		// Row labels are single chars counted up from 'A', so more than 26 rows would run past
		// 'Z'. This check runs before any row of the list is written.
		if (numberOfRows > 26) {
			throw new TokenRendererException("too many rows for matrix mode. "
					+ "Matrix mode supports  at most 26 rows of tokens");
		}

		// Print Column header
		int longestColIndexLength = tokensPerLine.toString().length();
		int longestTokenLength = lengthOfLongesToken(list);

		char currentRowIndex = 'A';
		StringBuffer line = new StringBuffer();
		// Four spaces match the row label width: one letter plus the three spaces appended at each
		// row start.
		line.append("    ");
		for (int i = 1; i <= tokensPerLine; i++) {
			// Column numbers are right-aligned over the tokens. With token length 6 and 10 per
			// line, each header cell is four spaces followed by "01" to "10".
			line.append(" ".repeat(Math.max(0, longestTokenLength - longestColIndexLength)));
			appendPaddedIndex(line, Integer.toString(i), longestColIndexLength);
			line.append(" ".repeat(Math.max(0, spacesBetweenTokens)));
		}

		os.write(line.toString().getBytes(Charset.defaultCharset()));
		// The second break leaves one blank line between the column header and the first row.
		printNewLineAndLeftMargin(os);
		printNewLineAndLeftMargin(os);

		// print tokens
		int posInList = 0;
		line = new StringBuffer();

		while (posInList < list.getNumberOfTokens()) {

			// check if we are at the beginning of a row
			if (posInList % tokensPerLine == 0) {
				line.append(currentRowIndex);
				line.append("   ");
				currentRowIndex++;
			}

			// append token
			appendPaddedToken(line, list.getToken(posInList).getValue(), longestTokenLength);
			line.append(" ".repeat(Math.max(0, spacesBetweenTokens)));

			posInList++;

			// check if we have one full line
			if (posInList % tokensPerLine == 0) {
				os.write(line.toString().getBytes(Charset.defaultCharset()));
				line = new StringBuffer();
				// print a lines separating lines
				printNewLineAndLeftMargin(os);
				for (int i = 0; i < separationLines; i++) {
					printNewLineAndLeftMargin(os);
				}
			}
		}
		// write the last, incomplete line
		if (line.length() > 0) {
			os.write(line.toString().getBytes(Charset.defaultCharset()));
		}
		printNewLineAndLeftMargin(os);
	}

	private void printNewLineAndLeftMargin(OutputStream os) throws IOException {
		assert os != null;
		// The margin follows the break, so it indents the next line, not the current one.
		// lineBreakByte is set only in postProcessConfiguration.
		os.write(lineBreakByte);
		for (int i = 0; i < leftMargin; i++) {
			os.write(' ');
		}
	}

	/** appends the given String. If it is not long enough, fill it up with blanks */
	private void appendPaddedToken(StringBuffer result, String stringToAppend, int length) {
		assert result != null;
		// A null token becomes an empty cell padded to full width. A value longer than length is
		// appended whole, not truncated.
		String s = stringToAppend == null ? "" : stringToAppend;
		assert length >= 0;
		result.append(s);
		if (s.length() < length) {
			result.append(" ".repeat(length - s.length()));
		}
	}

	/** appends the given String. If it is not long enough, fill it up with leading zeros */
	private void appendPaddedIndex(StringBuffer result, String indexToAppend,
			@SuppressWarnings("SameParameterValue") int length) {
		assert result != null;
		String s = indexToAppend == null ? "" : indexToAppend;
		assert length >= 0;
		// Pads with leading zeros; for example, "7" at length 3 becomes "007".
		if (s.length() < length) {
			result.append("0".repeat(length - s.length()));
		}
		result.append(s);
	}

	private int lengthOfLongesToken(PlainTokenList list) {
		assert list != null;
		// Returns 0 for an empty list, so padding then adds nothing.
		int result = 0;
		for (int i = 0; i < list.getNumberOfTokens(); i++) {
			TanServerToken t = list.getToken(i);
			if (t.getValue().length() > result) {
				result = t.getValue().length();
			}
		}
		return result;
	}

	/** Called when the plugin configuration been activated by the plugin framework and bean's fields has been set.
	 */
	@AfterConfigActivation
	void postProcessConfiguration() throws InitializeException {
		// The match is exact and case-sensitive. A null style makes the String switch throw
		// NullPointerException rather than InitializeException.
		switch (lineBreakStyle) {
		case "UNIX-STYLE":
			lineBreakByte = new byte[]{'\n'};
			break;
		case "WINDOWS-STYLE":
			lineBreakByte = new byte[]{'\r', '\n'};
			break;
		default:
			throw new InitializeException("unknown line break style \"" + lineBreakStyle + "\"");
		}
	}

}
