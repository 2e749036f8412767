/*
 * Binds the user session token service interface to NopUserSessionTokenService and exposes it, so
 * injections of that interface in transaction approval receive this implementation.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.common.domain.service.token.NopUserSessionTokenService;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.google.inject.PrivateModule;

public final class TransactionApprovalUserSessionTokenServiceModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(UserSessionTokenService.class).to(NopUserSessionTokenService.class);
        expose(UserSessionTokenService.class);
    }
}
