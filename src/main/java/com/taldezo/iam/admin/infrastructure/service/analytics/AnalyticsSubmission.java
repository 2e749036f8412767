/*
 * Pairs encrypted analytics data with its access token for submission.
 */
package com.taldezo.iam.admin.infrastructure.service.analytics;

import com.taldezo.iam.admin.domain.model.analytics.EncryptedAnalytics;

public record AnalyticsSubmission(EncryptedAnalytics encryptedData, String accessToken) {}
