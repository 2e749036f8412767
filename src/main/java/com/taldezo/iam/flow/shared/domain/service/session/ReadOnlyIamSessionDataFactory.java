/*
 * Defines how a flow-based IAM session is turned into the read-only session data view shared with
 * common code.
 */
package com.taldezo.iam.flow.shared.domain.service.session;

import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;

/** Factory for instances of {@link ReadOnlyIamSessionData}. */
public interface ReadOnlyIamSessionDataFactory {

    /**
     * Builds the read-only view from the given session's current state.
     */
    ReadOnlyIamSessionData readOnlyIamSessionData(FlowBasedIamSession iamSession);
}
