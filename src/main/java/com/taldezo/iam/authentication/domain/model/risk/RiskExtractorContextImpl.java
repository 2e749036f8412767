/*
 * Immutable record that bundles what a risk extractor is given: an optional user id, the login
 * history and the request attributes.
 */
package com.taldezo.iam.authentication.domain.model.risk;

import com.taldezo.iam.authentication.api.domain.model.risk.extractor.RiskExtractorContext;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.loginhistory.LoginHistory;
import com.taldezo.iam.common.api.domain.model.request.RequestAttributes;

import java.util.Optional;

public record RiskExtractorContextImpl(Optional<UserId> userId, LoginHistory loginHistory,
                                       RequestAttributes requestAttributes) implements RiskExtractorContext {}
