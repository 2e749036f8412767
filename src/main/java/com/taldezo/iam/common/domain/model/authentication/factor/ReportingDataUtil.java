/*
 * Builds reporting data for one factor usage, picking the success or failure template from the
 * usage's success flag.
 */
package com.taldezo.iam.common.domain.model.authentication.factor;

import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactorUsage;
import com.taldezo.iam.reporting.api.domain.model.message.ReportingData;
import com.taldezo.iam.reporting.domain.model.ReportingDataFactory;

public final class ReportingDataUtil {
    /**
     * Throws on any instantiation; the class only offers static methods.
     */
    private ReportingDataUtil() {
        throw new AssertionError();
    }

    /**
     * Both branches convert the usage the same way; only the ReportingDataFactory entry point
     * differs.
     */
    public static ReportingData reportingData(AuthenticationFactorUsage item) {
        return item.success()
                ? ReportingDataFactory.dataForSuccessfulFactorUse(AuthenticationFactorConverter.convertFactorUsage(item)).build()
                : ReportingDataFactory.dataForFailedFactorUse(AuthenticationFactorConverter.convertFactorUsage(item)).build();
    }
}
