/*
 * Static helpers used around request authentication. One puts the user's identifiers into the
 * logging context. The other two send reporting records, one for each authentication factor usage
 * in a result. The private constructor stops the class from being instantiated.
 */
package com.taldezo.iam.common.infrastructure.credential;

import com.taldezo.iam.common.api.domain.model.authentication.AuthenticationResult;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.authentication.factor.AuthenticationFactorConverter;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.reporting.api.domain.model.data.Action;
import com.taldezo.iam.reporting.api.domain.model.data.ActionStatus;
import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;
import com.taldezo.iam.reporting.domain.model.ReportingDataFactory;

public final class RequestAuthenticationUtil {

    /**
     * Sets the "UID" and "PROVIDED_UID" entries from the identity's id and provided username.
     */
    public static void updateLogContext(UserIdentity user) {
        ELoggerFactory.getLogContext().put("UID", user.id().getValue());
        ELoggerFactory.getLogContext().put("PROVIDED_UID", user.providedUsername().getValue());
    }

    /**
     * Each factor usage produces exactly one report, with SUCCESS or FAILURE taken from success().
     * A result with no usages reports nothing.
     */
    public static void reportFactorUsage(Reporting reporting, AuthenticationResult authResult) {
        authResult.authenticationFactorUsages().forEach(factorUsage ->
                reporting.report(ReportingDataFactory.dataForFactorUse(
                        AuthenticationFactorConverter.convertFactorUsage(factorUsage),
                        factorUsage.success() ? ActionStatus.SUCCESS : ActionStatus.FAILURE)
                        .build()));
    }

    /**
     * The same action is reported once per factor usage. Two usages where one failed give two
     * records for that action, one SUCCESS and one FAILURE. The factor detail is null when the
     * usage carries none.
     */
    public static void reportAction(Reporting reporting, Action action, AuthenticationResult authResult) {
        authResult.authenticationFactorUsages().forEach(factorUsage ->
                reporting.report(ReportingDataFactory.dataForAction(action)
                        .status(factorUsage.success() ? ActionStatus.SUCCESS : ActionStatus.FAILURE)
                        .authnFactor(AuthenticationFactorConverter.convertFactor(factorUsage.factor()))
                        .authnFactorDetail(factorUsage.factorDetail().map(AuthenticationFactorConverter::convertFactorDetail).orElse(null))
                        .build()));
    }

    private RequestAuthenticationUtil() {
        // Throws if the constructor is ever invoked, for example through reflection.
        throw new AssertionError();
    }
}
