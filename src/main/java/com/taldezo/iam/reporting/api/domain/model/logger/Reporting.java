/*
 * Single-method contract for reporting an event; DefaultReporting adds the current request's data
 * before logging.
 */
package com.taldezo.iam.reporting.api.domain.model.logger;

import com.taldezo.iam.reporting.api.domain.model.message.ReportingData;

/**
 * Reports events, together with the data of the current request.
 */
public interface Reporting {

    void report(ReportingData data);
}
