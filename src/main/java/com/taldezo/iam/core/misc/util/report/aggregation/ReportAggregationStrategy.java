package com.taldezo.iam.core.misc.util.report.aggregation;

import java.util.List;
import java.util.Map;

/**
 * Aggregates a list of reports into one parameter map that is passed into the template for the aggregate report.
 *
 */
public interface ReportAggregationStrategy {

	/**
	 * Aggregates the parameters of all the reports into one parameter map.
	 *
	 * @param reports all reports to be aggregated
	 * @return the parameter map to be used for the aggregation report
	 */
	Map<String, Object> aggregate(List<ReportData> reports);

}
