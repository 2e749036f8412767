/*
 * Adds to the base request accessors a group of optional per-request values from the session model
 * together with a virtual host name; each single value is wrapped in an Optional, so an
 * implementation reports absence instead of returning null.
 */
package com.taldezo.iam.common.domain.service.request;

import com.taldezo.iam.common.domain.model.request.VirtualHostName;
import com.taldezo.iam.common.domain.model.session.RemovedRole;
import com.taldezo.iam.common.domain.model.session.WafClientFingerprintingNotification;
import com.taldezo.iam.common.domain.model.session.WafClientFingerprintingTotalPenaltyPoints;
import com.taldezo.iam.common.domain.model.session.WafMlAnomaly;
import com.taldezo.iam.common.domain.model.session.WafSessionTerminationReason;

import java.util.Optional;
import java.util.Set;

public interface AirlockEnvCookiesInformationService extends HttpRequestInformationService {

    Optional<WafSessionTerminationReason> getWafSessionTerminationReason();

    Optional<WafMlAnomaly> getWafMlAnomaly();

    Optional<WafClientFingerprintingTotalPenaltyPoints> getWafCfpTotalPenaltyPoints();

    Optional<WafClientFingerprintingNotification> getWafCfpNotification();

    /**
     * Unlike its sibling accessors this returns a Set rather than an Optional, so callers iterate
     * it instead of testing for presence.
     */
    Set<RemovedRole> getRemovedRoles();

    Optional<VirtualHostName> getVirtualHostName();
}
