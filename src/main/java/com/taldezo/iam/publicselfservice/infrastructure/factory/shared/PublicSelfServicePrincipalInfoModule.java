/*
 * Supplies the exposed PrincipalInfo for public self-service flows, choosing the first available
 * of three sources.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.common.domain.model.user.PrincipalInfoImpl;
import com.taldezo.iam.flow.domain.model.session.FlowSessionManager;
import com.taldezo.iam.flow.shared.domain.model.user.TentativeFlowUserId;
import com.taldezo.iam.flow.shared.infrastructure.factor.PrincipalInfoFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class PublicSelfServicePrincipalInfoModule extends PrivateModule {
	@Exposed
	@Provides
	PrincipalInfo providePrincipalInfo(FlowSessionManager flowManager, TentativeFlowUserId tentativeUserId) {
        // Info built from the flow session wins; otherwise the tentative user identity, if any, is
        // wrapped as a tentative identity; with neither, an unknown-identity info is returned.
        return PrincipalInfoFactory.createInfoForTentativeId(flowManager)
                .or(() -> tentativeUserId.getUserIdentity().map(PrincipalInfoImpl::forTentativeIdentity))
                .orElseGet(PrincipalInfoImpl::forUnknownIdentity);
	}

	@Override
	protected void configure() {}

}
