package com.taldezo.iam.core.misc.util.report.aggregation;

import com.taldezo.iam.base.misc.file.FileName;

import lombok.Getter;

import java.util.Map;

/**
 * A data class holding all info needed for the aggregation of reports.
 */
@Getter
public class ReportData {

	private final String language;

	private final Map<String, Object> reportMap;

	private final FileName filename;

	/**
	 * The map is stored as passed, so later changes made by the caller show through here.
	 */
	public ReportData(String language, Map<String, Object> reportMap, FileName filename) {
		this.language = language;
		this.reportMap = reportMap;
		this.filename = filename;
	}
}
