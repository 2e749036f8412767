package com.taldezo.iam.core.misc.util.report;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.util.report.aggregation.ReportData;

import java.io.IOException;
import java.util.Map;

/**
 * Implementations choose the output directory and file name themselves and describe the result in
 * the returned ReportData.
 */
public interface FileRendererConfig {

	/**
	 * Render report for user at default location with default name.
	 */
	ReportData renderToFile(PersistentUser user, Map<String, Object> context) throws ReportRendererException, IOException;

}
