/*
 * Contract for deriving a request's risk tags from its attributes and, when the user is known,
 * from that user's identity.
 */
package com.taldezo.iam.authentication.domain.service.risk;

import com.taldezo.iam.authentication.domain.model.risk.RiskTags;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;

import java.util.Optional;

public interface RiskExtractorService {

  RiskTags extractRiskTags(Optional<UserId> userId, RequestAttributes attributes);
}
