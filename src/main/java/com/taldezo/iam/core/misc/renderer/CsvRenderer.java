/*
 * Writes a list of row maps as delimited text to a caller's stream, encoded with a configured
 * charset. renderToStream writes in order an optional byte-order mark, an optional free-text
 * header line, an optional column-header line and then one line per row, picking each row's values
 * by the configured data column names. Each field is optionally wrapped in the text delimiter,
 * with embedded delimiters doubled, and every line ends with a single newline. Output goes through
 * a buffer that is flushed but not closed.
 */
package com.taldezo.iam.core.misc.renderer;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Plugin(displayName = "CSV Renderer", description = "A renderer that creates CSV output.")
@NoArgsConstructor
public class CsvRenderer {

	@StringListProperty(optional = true, description = "Defines the header line of the CSV. Each of the Strings is "
			+ "used as the header for column at its position in the List. This list may be empty, if no header is to be "
			+ "written.", exampleElements = { "Login Name", "Surname", "First name" })
	private List<String> headerNames;

	/**
	 * Decides which keys are read from each row map and in what order; a row lacking a key gets an
	 * empty field.
	 */
	@StringListProperty(optional = false, description = "Defines the column names of the data to be written to the "
			+ "CSV. The columns are written in the order they have in this list. Columns that are in the data, but not "
			+ "defined here, will not be written.", exampleElements = { "login", "username", "givenname" })
	private List<String> dataColumnNames;

	@StringProperty(optional = true, defaultValue = "UTF-8", description = "Defines the character set to use when creating the CSV output.", allowedValues = {
			"UTF-8", "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-16LE", "US-ASCII", "ISO-8859-15" })
	private String charset;

	/**
	 * Written verbatim between fields and never escaped inside field values.
	 */
	@StringProperty(optional = true, defaultValue = ",", suggestedValues = { ",", ";", ":", "|" }, description =
					"<p>This property specifies the separation character used in the generated CSV output in order to separate fields from each "
					+ "other. Usually, a comma is used but, e.g., Excel requires this to be a semicolon. "
					+ "To use the generated file with Excel, use a semicolon, to use it with most other programs, use a comma.</p>"
					+ "<p><b>If the field delimiter is a valid character in one of the exported fields, then a text delimiter "
					+ "has to configured!</b> Lack of doing so might result in erroneous CSV output.</p>")
	private String fieldDelimiter;

	/**
	 * When null, fields are neither wrapped nor escaped; an empty string also disables wrapping
	 * and leaves values unchanged.
	 */
	@StringProperty(optional = true, suggestedValues = { "\"", "'" }, description = "Specifies the character used to "
			+ "enclose the text of a single field. Such a delimiter is required if the field delimiter character is "
			+ "allowed to be used inside the field texts.")
	private String textDelimiter;

	@Builder
	public CsvRenderer(final List<String> headerNames,
			final List<String> dataColumnNames,
			final String charset,
			final String fieldDelimiter,
			final String textDelimiter) {
		this.headerNames = headerNames;
		this.dataColumnNames = dataColumnNames;
		this.charset = charset;
		this.fieldDelimiter = fieldDelimiter;
		this.textDelimiter = textDelimiter;
	}

	/**
	 * header is a free-text line written before the column headers and skipped when null;
	 * valueList is iterated directly, so it must not be null.
	 */
	public void renderToStream(final String header, final List<Map<String, Object>> valueList, final OutputStream out) throws IOException {
		final BufferedOutputStream bufferedStream = new BufferedOutputStream(out);
		// UTF-16 output starts with a single byte-order mark.
		if ("UTF-16".equalsIgnoreCase(getCharset())) {
			// Goes through writeString, which encodes UTF-16 as UTF-16BE, so the mark appears once
			// as the bytes FE FF at the very start rather than before each piece.
			writeString("\uFEFF", bufferedStream);
		}
		writeHeaderIfNecessary(header, bufferedStream);
		writeColumnNamesIfNecessary(bufferedStream);
		writeAllData(valueList, bufferedStream);

		// Flushing pushes buffered bytes into out; the buffer is not closed, so out stays open.
		bufferedStream.flush();
		// it's up to the caller to close the OutputStream "out"
	}

	protected List<String> getHeaderNames() {
		return headerNames;
	}

	protected List<String> getDataColumnNames() {
		return dataColumnNames;
	}

	protected String getCharset() {
		return charset;
	}

	protected String getFieldDelimiter() {
		return fieldDelimiter;
	}

	protected String getTextDelimiter() {
		return textDelimiter;
	}

	private void writeAllData(final List<Map<String, Object>> valueList, final OutputStream out) throws IOException {
		for (final Map<String, Object> oneLine : valueList) {
			writeDataLine(oneLine, out);
		}
	}

	private void writeDataLine(final Map<String, Object> values, final OutputStream out) throws IOException {
		// Iteration follows dataColumnNames, not the map, so extra map keys are ignored; the
		// delimiter goes only between fields, e.g. columns a, b, c give three fields and two
		// delimiters.
		final Iterator<String> columnNameIter = getDataColumnNames().iterator();
		while (columnNameIter.hasNext()) {
			final String columnName = columnNameIter.next();
			final Object columnValue = values.get(columnName);
			writeField(columnValue, out);

			if (columnNameIter.hasNext()) {
				writeFieldDelimiter(out);
			}
		}

		writeLineDelimiter(out);
	}

	private void writeColumnNamesIfNecessary(final OutputStream out) throws IOException {
		final List<String> columnHeaders = getHeaderNames();
		// Only null skips this line; an empty header list still writes a bare newline.
		if (columnHeaders != null) { // otherwise: do not write any headers

			final Iterator<String> nameIter = columnHeaders.iterator();
			while (nameIter.hasNext()) {
				final String columnName = nameIter.next();
				writeField(columnName, out);

				if (nameIter.hasNext()) {
					writeFieldDelimiter(out);
				}
			}

			writeLineDelimiter(out);
		}
	}

	private void writeField(final Object value, final OutputStream out) throws IOException {
		// Null becomes an empty field, which is still wrapped in text delimiters if one is
		// configured.
		String stringToWrite = value != null ? value.toString() : "";

		stringToWrite = escapeStringIfNecessary(stringToWrite);

		writeTextDelimiterIfNecessary(out);
		writeString(stringToWrite, out);
		writeTextDelimiterIfNecessary(out);
	}

	private String escapeStringIfNecessary(final String str) {
		String result = str;
		final String td = getTextDelimiter();
		if (td != null) {
			if (result.contains(td)) {
				// Doubles every occurrence, e.g. with a double-quote delimiter the value a"b
				// becomes a""b and is then written as "a""b".
				result = str.replace(td, td + td);
			}
		}

		return result;
	}

	private void writeHeaderIfNecessary(final String header, final OutputStream out) throws IOException {
		if (header != null) {
			writeString(header, out);
			writeLineDelimiter(out);
		}
	}

	private void writeTextDelimiterIfNecessary(final OutputStream out) throws IOException {
		final String td = getTextDelimiter();
		if (td != null && !td.isEmpty()) {
			writeString(td, out);
		}
	}

	private void writeFieldDelimiter(final OutputStream out) throws IOException {
		writeString(getFieldDelimiter(), out);
	}

	private void writeLineDelimiter(final OutputStream out) throws IOException {
		// Lines always end with a single LF, whatever the platform or charset.
		writeString("\n", out);
	}

	private void writeString(final String str, final OutputStream out) throws IOException {
		// Each piece is encoded separately with the configured charset name (UTF-16 as big-endian
		// without a byte-order mark); an unknown name throws UnsupportedEncodingException, which is
		// an IOException.
		final String cs = "UTF-16".equalsIgnoreCase(getCharset()) ? "UTF-16BE" : getCharset();
		final byte[] bytes = str.getBytes(cs);
		out.write(bytes);
	}

}
