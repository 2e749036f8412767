package com.taldezo.iam.core.misc.util.report.aggregation;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Aggregates the parameter map of the template for the aggregate report.
 *
 * For primitive parameters a List is added to the map for each parameter containing all entries of this param.
 * The aggregated report parameters List are (see also {@link #REPORT_COUNT_KEY}, {@link #LANGUAGE_KEY},
 * {@link #FILENAME_KEY}):
 * <ul>
 * 	<li>"aggr_count": number of reports</li>
 * 	<li>"aggr_langs": List<String> of all languages (keys are named as"aggr_langs".</li>
 *  <li>"aggr_filenames": List<String> of all filenames (keys are named as "aggr_filenames".</li>
 *  <li>PARAM1: List<Object> of values of param1</li>
 * </ul>
 */
@Plugin(description =
		"Default aggregator that should be sufficent for most aggregate reports. "
		+ "The parameter map passed to the template contains the follwoing data: "
		+ "<p><table><thead><tr><th>Key</th><th>Value</th></tr></thead><tbody>"
		+ "<tr><td>" + DefaultAggregateReportStrategy.REPORT_COUNT_KEY + "</td><td>&lt;number of reports&gt;</td></tr>"
		+ "<tr><td>" + DefaultAggregateReportStrategy.LANGUAGE_KEY + "</td><td>&lt;List of all languages&gt;</td></tr>"
		+ "<tr><td>" + DefaultAggregateReportStrategy.FILENAME_KEY + "</td><td>&lt;List of all file names&gt;</td></tr>"
		+ "<tr><td>&lt;key Param1&gt;</td><td>&lt;List of all Param1 values&gt;</td></tr>"
		+ "<tr><td>&lt;key Param1&gt;" + DefaultAggregateReportStrategy.FIRST_SUFFIX + "</td><td>"
			+ "&lt;Value of this parameter in the first report. &gt;</td></tr>"
		+ "<tr><td>&lt;key Param1&gt;" + DefaultAggregateReportStrategy.LAST_SUFFIX + "</td><td>"
			+ "&lt;Value of this parameter in the last report. &gt;</td></tr>"
		+ "</tbody></table>"
		+ "<p>All parameters passed to the reports are listed as &lt;key Param1&gt;. All the lists are in the same "
			+ "order of reports as they have been genereated (first generated report at position 0).")
@Builder
@NoArgsConstructor
public class DefaultAggregateReportStrategy implements ReportAggregationStrategy {

	/**
	 * These are appended to each report key, so the key "amount" also yields "amount.aggr_first"
	 * and "amount.aggr_last".
	 */
	static final String LAST_SUFFIX = ".aggr_last";
	static final String FIRST_SUFFIX = ".aggr_first";

	/**
	 * value stored in the param value hashmap represents the count of the pdfs created
	 */
	public static final String REPORT_COUNT_KEY = "aggr_count";

	/**
	 * languages of the generated pdfs
	 */
	public static final String LANGUAGE_KEY = "aggr_langs";

	/**
	 * file names of the generated pdfs
	 */
	public static final String FILENAME_KEY = "aggr_filenames";

	/**
	 * For an empty list, the result holds only REPORT_COUNT_KEY = 0. The filename and language
	 * lists are created only while looping over reports.
	 */
	@Override
	public Map<String, Object> aggregate(List<ReportData> reports) {

		// Initialize parametersHashMap (note that duplicate keys are for now overwritten as this is an uncommon case)
		Map<String, Object> parameters = initializeParameterMap(reports);

		// add base parameters (report count)
		parameters.put(REPORT_COUNT_KEY, reports.size());

		// Iterate over all pdf and collect metadata (pdf parameters, languages, file names)
		for (int i = 0; i < reports.size(); i++) {
			ReportData reportData = reports.get(i);
			Map<String, Object> reportMap = reportData.getReportMap();

			for (Map.Entry<String, Object> entry : reportMap.entrySet()) {
				String key = entry.getKey();
				// With a single report, both the first and the last entry come from that report.
				if (i == 0) {
					parameters.put(key + FIRST_SUFFIX, entry.getValue());
				}
				if (i == reports.size() - 1) {
					parameters.put(key + LAST_SUFFIX, entry.getValue());
				}
				// add param to parameterValuesMap
				Object obj = parameters.get(key);
				// A value list gets an entry only from reports that contain the key. If some
				// reports lack the key, list positions no longer match report positions. A report
				// key equal to REPORT_COUNT_KEY holds an Integer here, so its values are not
				// collected.
				if (obj instanceof List<?>) {
					List<Object> paramList = (List<Object>) obj;
					paramList.add(reportMap.get(key));
				}
			}

			// add filenames to list
			Object obj = parameters.get(FILENAME_KEY);
			// This list always gets one entry per report, in report order.
			if (obj instanceof List<?>) {
				List<String> fileNameList = (List<String>) obj;
				fileNameList.add(reportData.getFilename().value());
			}

			// add language to list
			obj = parameters.get(LANGUAGE_KEY);
			if (obj instanceof List<?>) {
				List<String> languageList = (List<String>) obj;
				languageList.add(reportData.getLanguage());
			}
		}
		return parameters;
	}

	/**
	 * Builds one empty list for every key found in any report. Capacity is the report count, since
	 * each report adds at most one value. An empty report list gives an empty map.
	 */
	private Map<String, Object> initializeParameterMap(List<ReportData> reports) {
		Map<String, Object> parameters = Maps.newHashMap();
		for (ReportData reportData : reports) {
			Map<String, Object> reportMap = reportData.getReportMap();
			// extract keys and create empty array lists for the parameter values
			for (String key : reportMap.keySet()) {
				List<Object> paramList = Lists.newArrayListWithCapacity(reports.size());
				parameters.put(key, paramList);
			}
			// add basic lists (for filenames and languages)
			parameters.put(FILENAME_KEY, new ArrayList<>(reports.size()));
			parameters.put(LANGUAGE_KEY, new ArrayList<>(reports.size()));
		}
		return parameters;
	}
}
