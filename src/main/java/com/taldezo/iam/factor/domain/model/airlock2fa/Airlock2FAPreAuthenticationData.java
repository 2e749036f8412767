package com.taldezo.iam.factor.domain.model.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;

/**
 * Record Class describing data related with obtaining result from Airlock 2FA pre-authentication API.
 */
public record Airlock2FAPreAuthenticationData(Airlock2FAAccountId accountId, String username) {
}
