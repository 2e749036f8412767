/*
 * Logs a warning when a hardware token record lists more than one enrolled device ID. Both
 * services call it only when the settings forbid sharing tokens among users. It never throws for
 * multiple assignments.
 */
package com.taldezo.iam.admin.infrastructure.service.token.airlock2fa;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.transfer.FuturaeHardwareToken;

import java.util.stream.Collectors;

/**
 * A static-only holder; the private constructor throws, so the class cannot be instantiated even
 * through reflection.
 */
final class MultipleAssignmentHelper {
    private static final ELogger LOG = ELoggerFactory.getLogger(MultipleAssignmentHelper.class);

    private MultipleAssignmentHelper() {
        throw new AssertionError();
    }

    public static void warnOnMultipleAssignments(FuturaeHardwareToken token) {
        // Does nothing when the ID list is null or has zero or one entry. For IDs [d1, d2], the
        // message lists both IDs, each quoted by LogUtil and separated by a comma and a space.
        if (token.getEnrolledDeviceIds() != null && token.getEnrolledDeviceIds().size() > 1) {
            String message = "Hardware token %s is assigned to multiple users, which is disabled by configuration. The respective device IDs are: %s".formatted(
                    LogUtil.quote(token.getHardwareTokenId()),
                    token.getEnrolledDeviceIds().stream().map(LogUtil::quote).collect(Collectors.joining(", "))
            );

            LOG.warn(EDefaultLogType.GENERIC_LOG_TYPE, message);
        }
    }
}
