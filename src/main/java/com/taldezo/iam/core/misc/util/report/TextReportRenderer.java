package com.taldezo.iam.core.misc.util.report;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * <p>
 * Text report renderer outputting report contents in plain text.
 * Outputs the report parameters in plain text to the OutputStream.
 * This can be useful for Testing or Debugging purposes.
 */
@Plugin(description = "Text report renderer outputting report contents in plain text." +
		" Outputs the report parameters in plain text to the OutputStream." +
		" This can be useful for Testing or Debugging purposes.")
@Builder
@NoArgsConstructor
public class TextReportRenderer implements ReportRenderer {

	@Override
	public String fileNameSuffix() {
		return ".txt";
	}

	@Override
	public void renderReport(String language, Map<String, Object> parameters, OutputStream out) throws ReportRendererException {
		try {
			// All text is encoded with the platform default charset, so the file bytes depend on
			// the JVM settings.
			out.write("# TextReportRenderer \n".getBytes(Charset.defaultCharset()));
			// The language line is always written first, as the literal "null" when no language is
			// given.
			out.write(("_language = " + (language == null ? "null" : language) + "\n").getBytes(Charset.defaultCharset()));
			for (Map.Entry<String, Object> e : parameters.entrySet()) {
				String key = e.getKey();
				Object value = e.getValue();
				// Keys that are null are skipped and null values are written as "[no value]". Line
				// order follows the map's iteration order.
				if (key != null) {
					out.write((key + " = " + (value == null ? "[no value]" : value.toString()) + "\n").getBytes(Charset.defaultCharset()));
				}
			}
			// The stream is flushed but not closed, because closing is left to the caller per the
			// ReportRenderer contract.
			out.flush();
		} catch (IOException e) {
			throw new ReportRendererException("Could not render text.", e);
		}
	}

}
