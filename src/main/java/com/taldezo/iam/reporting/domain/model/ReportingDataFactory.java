/*
 * Starts ReportingData builders with the action and factor fields already filled in, each overload
 * building on a simpler one; callers add anything else and call build(). Overloads that take no
 * status leave it null, and ReportingLogger then omits it.
 */
package com.taldezo.iam.reporting.domain.model;

import com.taldezo.iam.reporting.api.domain.model.data.Action;
import com.taldezo.iam.reporting.api.domain.model.data.ActionStatus;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactor;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactorDetail;
import com.taldezo.iam.reporting.api.domain.model.message.ReportingData;
import com.taldezo.iam.reporting.domain.model.data.ReportingFactorInfo;

/**
 * Starts the reporting data of an action or of the use of an authentication factor; the caller
 * adds the status and builds it.
 */
public final class ReportingDataFactory {

    public static ReportingData.ReportingDataBuilder dataForAction(Action action) {
        return ReportingData.builder().action(action);
    }

    public static ReportingData.ReportingDataBuilder dataForAuthnFactorUse(AuthnFactor factor) {
        return dataForAction(Action.AUTHN_FACTOR_USE).authnFactor(factor);
    }

    public static ReportingData.ReportingDataBuilder dataForAuthnFactorUse(AuthnFactorDetail factorDetail) {
        // The factor is taken from the detail itself, so factor and detail agree in the built data
        // unless the caller sets one of them again.
        return dataForAuthnFactorUse(factorDetail.getFactor()).authnFactorDetail(factorDetail);
    }

    public static ReportingData.ReportingDataBuilder dataForFactorUse(ReportingFactorInfo factorInfo, ActionStatus status) {
        // Both factor fields and the status are filled in, so the caller only needs to call
        // build().
        return dataForAuthnFactorUse(factorInfo.factor()).authnFactorDetail(factorInfo.factorDetail()).status(status);
    }

    public static ReportingData.ReportingDataBuilder dataForSuccessfulFactorUse(ReportingFactorInfo factorInfo) {
        return dataForFactorUse(factorInfo, ActionStatus.SUCCESS);
    }

    public static ReportingData.ReportingDataBuilder dataForFailedFactorUse(ReportingFactorInfo factorInfo) {
        return dataForFactorUse(factorInfo, ActionStatus.FAILURE);
    }

    private ReportingDataFactory() {
        // Throwing keeps the class uninstantiable, even through reflection.
        throw new AssertionError();
    }
}
