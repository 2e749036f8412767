/*
 * Record of what is kept about a flow continuation: the hash of its token rather than the token
 * itself, the user, the flow to continue, the time window from createdAt to validUntil, and the
 * configuration context.
 */
package com.taldezo.iam.flow.shared.domain.model.continuation;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;

import java.time.Instant;

public record FlowContinuationInformation(FlowContinuationTokenHash tokenHash,
                                          UserId userId,
                                          FlowId targetFlowId,
                                          Instant createdAt,
                                          Instant validUntil,
                                          ConfigurationContext context) {
}
