/*
 * Implements Reporting by handing each event, together with the request environment data, to
 * ReportingLogger. The environment comes through a Provider whose get() runs on every report. Each
 * event therefore carries the data current at reporting time, not data fixed when this object was
 * built.
 */
package com.taldezo.iam.reporting.domain.model;

import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;
import com.taldezo.iam.reporting.api.domain.model.message.ReportingData;
import com.taldezo.iam.reporting.domain.model.data.RequestEnvironmentReportingData;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Reports to the reporting log, with the data of the request that is current when reporting.
 */
public final class DefaultReporting implements Reporting {

    private final Provider<RequestEnvironmentReportingData> requestEnvironmentReportingData;

    @Inject
    public DefaultReporting(Provider<RequestEnvironmentReportingData> requestEnvironmentReportingData) {
        this.requestEnvironmentReportingData = requestEnvironmentReportingData;
    }

    @Override
    public void report(ReportingData data) {
        ReportingLogger.log(data, requestEnvironmentReportingData.get());
    }
}
