/*
 * Logs every parameter entry on a single info line and leaves the output stream untouched, while
 * exposing the language and parameter map from the latest call through getters, which is useful
 * when checking what a caller passed.
 */
package com.taldezo.iam.core.misc.util.report;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.OutputStream;
import java.util.Map;

/**
 * <p> This renderer does nothing but log the passed parameters at info level. The output stream is not written to.
 * The last passed language and parameters are remembered.
 */

@Plugin(description = "Dummy report renderer outputting report contents to the log.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DummyReportRenderer implements ReportRenderer {

	private static final ELogger LOG = ELoggerFactory.getLogger(DummyReportRenderer.class);

	private String lastLanguage;
	private Map<String, Object> lastParameterMap;

	public String getLastLanguage() {
		return lastLanguage;
	}

	public Map<String, Object> getLastParameterMap() {
		return lastParameterMap;
	}

	@Override
	public void renderReport(String language, Map<String, Object> parameters, OutputStream out) throws ReportRendererException {

		lastLanguage = language;
		// Only the caller's map reference is kept, not a copy, so later changes made by the caller
		// are visible through getLastParameterMap.
		lastParameterMap = parameters;

		StringBuilder res = new StringBuilder();
		res.append("Token list rendered by " + DummyReportRenderer.class.getSimpleName() + " ");
		// A null parameter map throws here, after both fields have already been updated.
		for (Map.Entry<String, Object> e : parameters.entrySet()) {
			String key = e.getKey();
			Object value = e.getValue();
			// Entries with a null key are skipped, and null values print as a marker; for example
			// {a=1, b=null} logs "Token list rendered by DummyReportRenderer [a = 1][b = [no
			// value]]".
			if (key != null) {
				res.append("[" + key + " = ");
				if (value == null) {
					res.append("[no value]");
				} else {
					res.append(value);
				}
				res.append(']');
			}
		}
		LOG.info(res.toString());
	}
}
