/*
 * Issues, resolves and removes flow continuation tokens. A token is created for a user and a
 * target flow with a validity period. It is later resolved back to its stored information, which
 * may be absent, and finally deleted by its hash rather than by the token.
 */
package com.taldezo.iam.flow.shared.domain.service.continuation;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationInformation;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationToken;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationTokenHash;

import java.time.Duration;
import java.util.Optional;

public interface FlowContinuationTokenService {

  FlowContinuationToken createContinuationToken(
      UserId userId, FlowId targetFlowId, Duration continuationTokenValidity);

  Optional<FlowContinuationInformation> resolveContinuationToken(
      FlowContinuationToken continuationToken);

  void deleteContinuationToken(FlowContinuationTokenHash continuationTokenHash);
}
