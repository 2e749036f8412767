package com.taldezo.iam.admin.application.service.token.airlock2fa;

/**
 * Flags controlling how hardware tokens work in the context of users.
 * 
 * @param shareHardwareTokensAmongUsers whether a token already assigned to another user may be assigned as well
 */
public record Airlock2FAHardwareTokenSettings(boolean shareHardwareTokensAmongUsers) {
}
