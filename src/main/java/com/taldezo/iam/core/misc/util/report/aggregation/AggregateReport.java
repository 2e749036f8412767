package com.taldezo.iam.core.misc.util.report.aggregation;

import com.taldezo.iam.base.misc.file.FileName;
import com.taldezo.iam.core.misc.util.report.ReportRenderer;
import com.taldezo.iam.core.misc.util.report.ReportRendererException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.base.Strings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Provides the config and the logic to render an aggregate report.
 */
@Plugin(description = "An aggregation report over several reports of a task. It uses an aggregation strategy to create "
		+ "the parameter map passed into the report renderer that generates this aggregate report.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AggregateReport {

	@StringProperty(description =
			"Filename prefix for rendered report files.<p>The prefix \"aggregate-\" is used if none is defined.</p>" +
			"The generated name is <filename prefix>-timestamp[.<filename suffix>]",
			optional = true, exampleValues = {"aggregate-", "monthlySummary-"}, defaultValue = "aggregate-")
	private String fileNamePrefix;

	@StringProperty(description = "Filename suffix for rendered password files.",
			optional = true, suggestedValues = ".pdf")
	private String fileNameSuffix;

	@PluginProperty(description = "Creates the properties needed for the aggregation report.",
			defaultValue = DefaultAggregateReportStrategy.class, optional = true)
	private ReportAggregationStrategy propertiesAggregator;

	@PluginProperty(description = "Specifies which generic renderer to use to render the aggregate report.",
			optional = false)
	private ReportRenderer reportRenderer;


	/**
	 * Renders the whole aggregate report with the properties provided from the aggregator and using the reportRender
	 * provided in the template plugin config.
	 *
	 * @param reports the list of report data to aggregate
	 * @param out the outputstream the rendered report should be written to.
	 * @throws ReportRendererException if the report can't be rendered
	 */
	public void renderReport(List<ReportData> reports, OutputStream out) throws ReportRendererException {
		// get aggregated parameter hashmap
		Map<String, Object> parameters = propertiesAggregator.aggregate(reports);
		// render report
		reportRenderer.renderReport(null, parameters, out);
	}


	/**
	 * The name is the configured prefix, a delimiter, the current time in epoch milliseconds and
	 * the suffix. Two calls within the same millisecond therefore yield the same name.
	 */
	public FileName generateFileName() {
		// create the timestamp that might be used as a filenameElement
		long generationTimestamp = System.currentTimeMillis();
		return FileName.builder()
				.prefix(fileNamePrefix)
				.delimiterAfterPrefix(true)
				.element(String.valueOf(generationTimestamp))
				.suffix(fileNameSuffix())
				.build();
	}

	/**
	 * A null or empty configured suffix falls back to the renderer's own suffix.
	 */
	private String fileNameSuffix() {
		if (Strings.isNullOrEmpty(fileNameSuffix)) {
			return reportRenderer.fileNameSuffix();
		}
		// Ensures a leading dot: "pdf" becomes ".pdf", while ".pdf" is kept as it is.
		return org.apache.commons.lang3.Strings.CS.prependIfMissing(fileNameSuffix, ".");
	}
}
