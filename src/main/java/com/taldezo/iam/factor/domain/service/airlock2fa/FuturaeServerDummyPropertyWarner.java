/*
 * Checks a Futurae server configuration for known placeholder values and logs one
 * configuration-error warning that names every affected property. It is a static utility with a
 * private constructor. It only reads the configuration and writes to the given logger.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig;

import java.util.ArrayList;
import java.util.List;

public final class FuturaeServerDummyPropertyWarner {

    private FuturaeServerDummyPropertyWarner() {
    }

    /**
     * Each check puts the literal first, so a null getter result simply does not match and cannot
     * throw.
     */
    public static void warnAboutDummies(FuturaeServerConfig serverConfig, ELogger logger) {
        List<String> dummies = new ArrayList<>();
        if ("00000000-0000-0000-0000-000000000000".equals(serverConfig.getServiceId())) {
            dummies.add("Service ID");
        }
        if ("change-me".equals(serverConfig.getAdminApiKey())) {
            dummies.add("Admin API Key");
        }
        if ("change-me".equals(serverConfig.getAuthApiKey())) {
            dummies.add("Auth API Key");
        }
        // Nothing is logged when no property matched. For example, if both API keys are
        // "change-me" but the service ID is real, the warning lists "Admin API Key, Auth API Key".
        if (!dummies.isEmpty()) {
            String dummyNames = String.join(", ", dummies);
            String message = String.format(
                    "Plugin '%s' contains dummy values that must be changed for Airlock 2FA to work properly. Affected properties: %s",
                    "Futurae Server", dummyNames);
            logger.warn(LogTypes.CONFIGURATION_ERROR, message);
        }
    }
}
