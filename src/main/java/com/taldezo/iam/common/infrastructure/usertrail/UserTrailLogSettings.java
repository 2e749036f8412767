/*
 * Carries the jOOQ configuration from which the repository takes its database context, tenant id
 * and Oracle flag.
 */
package com.taldezo.iam.common.infrastructure.usertrail;

import com.taldezo.iam.database.infrastructure.JooqConfig;

public record UserTrailLogSettings(JooqConfig jooqConfig) {
}
