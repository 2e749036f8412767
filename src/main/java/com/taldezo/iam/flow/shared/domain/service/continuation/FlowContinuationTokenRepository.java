/*
 * Storage contract for flow continuation records, keyed by a token hash. insert returns a record,
 * findByTokenHash may find none, and delete reports a boolean result.
 */
package com.taldezo.iam.flow.shared.domain.service.continuation;

import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationInformation;
import com.taldezo.iam.flow.shared.domain.model.continuation.FlowContinuationTokenHash;

import java.util.Optional;

public interface FlowContinuationTokenRepository {

    FlowContinuationInformation insert(FlowContinuationInformation flowContinuationInformation);

    Optional<FlowContinuationInformation> findByTokenHash(FlowContinuationTokenHash continuationTokenHash);

    boolean delete(FlowContinuationTokenHash continuationTokenHash);
}
