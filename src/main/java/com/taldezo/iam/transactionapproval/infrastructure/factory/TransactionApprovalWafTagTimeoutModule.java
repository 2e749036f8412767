/*
 * Chooses the two WAF tag timeout strategies for transaction approval: the control-cookie starter
 * for starting and the env-cookie expiry for expiry. Each is bound and then exposed from this
 * private module.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.flow.domain.model.tag.WafTagTimeoutExpiry;
import com.taldezo.iam.flow.domain.model.tag.WafTagTimeoutStarter;
import com.taldezo.iam.flow.shared.application.service.tag.ControlCookieTagTimeoutStarter;
import com.taldezo.iam.flow.shared.application.service.tag.EnvCookieWafTagTimeoutExpiry;
import com.google.inject.PrivateModule;

public final class TransactionApprovalWafTagTimeoutModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(WafTagTimeoutStarter.class).to(ControlCookieTagTimeoutStarter.class);
        // Each expose must stay paired with its bind, because a binding left unexposed is visible
        // only inside this module.
        expose(WafTagTimeoutStarter.class);
        bind(WafTagTimeoutExpiry.class).to(EnvCookieWafTagTimeoutExpiry.class);
        expose(WafTagTimeoutExpiry.class);
    }
}
