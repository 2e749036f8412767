/*
 * Immutable event record built with Lombok's builder. Any field not set stays null, and
 * ReportingLogger leaves null fields out of the written entry.
 */
package com.taldezo.iam.reporting.api.domain.model.message;

import com.taldezo.iam.reporting.api.domain.model.data.Action;
import com.taldezo.iam.reporting.api.domain.model.data.ActionStatus;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactor;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactorDetail;

import lombok.Builder;
import lombok.Value;

/**
 * One reported event: the action, its outcome and the authentication factor used.
 */
@Value
@Builder
public class ReportingData {
    Action action;
    ActionStatus status;
    AuthnFactor authnFactor;
    AuthnFactorDetail authnFactorDetail;
}
