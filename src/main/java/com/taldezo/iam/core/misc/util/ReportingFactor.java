package com.taldezo.iam.core.misc.util;

import com.taldezo.iam.core.misc.authen.result.AuthenticationFactorInfo;
import com.taldezo.iam.core.misc.authen.result.AuthenticationResult;
import com.taldezo.iam.core.misc.authen.result.MissingAuthenticationFactorInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.util.Optional;

/**
 * Reporting/Audit Events Utility class to retrieve Authentication Factor
 * 
 */
public final class ReportingFactor {

    private static final ELogger LOG = ELoggerFactory.getLogger(ReportingFactor.class);

    /**
     * Convenience for {@link AuthenticationResult}-based reporting. Extracts the factor from the provided
     * {@link AuthenticationResult}.
     * 
     * @param authResult
     *            the authentication result
     * @return the factor which may be {@link AuthenticationFactorInfo#emptyFactor()} according to
     *         {@link MissingAuthenticationFactorInfo} mechanics but will never be {@code null}
     */
    public static AuthenticationFactorInfo factor(AuthenticationResult authResult) {
        // Never returns null. A null result and a result without factor info both map to the empty
        // factor.
        if (authResult == null) {
            LOG.debug("Could not get a Factor from a AuthenticationResult which is null");
            return AuthenticationFactorInfo.emptyFactor();
        } else {
            Optional<AuthenticationFactorInfo> factorInfo = authResult.getAuthenticationFactorInfo();
            if (factorInfo.isEmpty()) {
                // Only a missing factor on an existing result goes through logMissingFactorInfo; a
                // null result gets just a debug line.
                MissingAuthenticationFactorInfo.logMissingFactorInfo(authResult);
                return AuthenticationFactorInfo.emptyFactor();
            } else {
                return factorInfo.get();
            }
        }
    }

    private ReportingFactor() {
        // Throwing here blocks instantiation even through reflection.
        throw new AssertionError();
    }
}
