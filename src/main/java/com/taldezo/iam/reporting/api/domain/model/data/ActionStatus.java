/*
 * The outcome of a reported event; ReportingDataFactory sets it for success or failure.
 */
package com.taldezo.iam.reporting.api.domain.model.data;

/**
 * Whether the reported action succeeded.
 */
public enum ActionStatus {
    SUCCESS,
    FAILURE
}
