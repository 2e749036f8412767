/*
 * Checks an authentication result for missing factor info and reports it: in strict mode it throws
 * a FailureException, otherwise it logs at debug level. Failed results whose type is a user-state
 * type are exempt, and so are simulation-mode results whose causing failure has such a type. If
 * the result's context data holds a plugin class name, the message includes it.
 */
package com.taldezo.iam.core.misc.authen.result;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.system.property.IamSystemProperties;

import java.util.Optional;
import java.util.Set;

public final class MissingAuthenticationFactorInfo {

    private static final ELogger LOG = ELoggerFactory.getLogger(MissingAuthenticationFactorInfo.class);
    /**
     * User-state failures, such as an unknown, ambiguous or locked user, are exempt from the
     * check.
     */
    private static final Set<AuthenticationResultType> USER_STATE_AUTH_FAILED_TYPES = Set.of(AuthenticationFailed.USER_AMBIGUOUS, AuthenticationFailed.USER_NOT_FOUND,
            AuthenticationFailed.USER_LOCKED, AuthenticationFailed.USER_INVALID, AuthenticationFailed.USER_REQUIRED);

    public static void logMissingFactorInfo(AuthenticationResult result) {
        Optional<AuthenticationFactorInfo> factorInfo = result.getAuthenticationFactorInfo();
        // Only an empty Optional counts as missing; an info set by
        // initializeAuthenticationFactorInfoIfNotSet or clearAuthenticationFactorInfo passes, even
        // though it is an empty factor.
        if (factorInfo.isEmpty() && !shouldSkipWarning(result)) {
            // Read as Object because the context map is untyped; a null name selects the generic
            // message.
            Object pluginName = result.getContextDataContainer().get("authPluginClassName");
            String message = missingFactorInfoMessage(pluginName);
            if (IamSystemProperties.isStrictMode()) {
                throw new FailureException(message);
            } else {
                LOG.debug(message);
            }
        }
    }

    private static String missingFactorInfoMessage(Object pluginName) {
        if (pluginName != null) {
            return String.format("Detected an authentication result from '%s' without authentication factor info. Please set it on all authentication results.", pluginName);
        } else {
            return "Detected an authentication result from an unidentified authenticator without authentication factor info. Please set it on all authentication results.";
        }
    }

    /**
     * Authentication results that are about user state issues are skipped.
     */
    private static boolean shouldSkipWarning(AuthenticationResult result) {
        // Successful results are never exempt, so a success without factor info is always
        // reported.
        if (result.authenticationSucceeded()) {
            return false;
        }
        // A result that did not succeed must be an AuthenticationFailed here, otherwise
        // asFailedAuthResult throws a ViolationException.
        if (USER_STATE_AUTH_FAILED_TYPES.contains(result.asFailedAuthResult().getType())) {
            return true;
        } else if (result.asFailedAuthResult().isInSimulationMode()) {
            return result.asFailedAuthResult().getCausingAuthFailure()
                    .map(causingFailure -> USER_STATE_AUTH_FAILED_TYPES.contains(causingFailure.getType()))
                    .orElse(false);
        } else {
            return false;
        }
    }

    private MissingAuthenticationFactorInfo() {
        throw new AssertionError();
    }

}
