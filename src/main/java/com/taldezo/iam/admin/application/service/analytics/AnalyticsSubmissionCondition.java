package com.taldezo.iam.admin.application.service.analytics;

/**
 * Decides whether submitting analytics data is due at the current time.
 */
public interface AnalyticsSubmissionCondition {

    /**
     * May have side effects: the daily implementation records the submission time whenever it
     * returns true.
     */
    boolean isSubmissionDue();

}
