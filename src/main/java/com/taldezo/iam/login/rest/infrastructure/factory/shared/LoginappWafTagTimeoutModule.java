/*
 * Binds WafTagTimeoutStarter to ControlCookieTagTimeoutStarter and WafTagTimeoutExpiry to
 * EnvCookieWafTagTimeoutExpiry. It exposes only the two interfaces, so the implementations stay
 * internal to this private module.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.flow.domain.model.tag.WafTagTimeoutExpiry;
import com.taldezo.iam.flow.domain.model.tag.WafTagTimeoutStarter;
import com.taldezo.iam.flow.shared.application.service.tag.ControlCookieTagTimeoutStarter;
import com.taldezo.iam.flow.shared.application.service.tag.EnvCookieWafTagTimeoutExpiry;
import com.google.inject.PrivateModule;

public final class LoginappWafTagTimeoutModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(WafTagTimeoutStarter.class).to(ControlCookieTagTimeoutStarter.class);
		expose(WafTagTimeoutStarter.class);
		bind(WafTagTimeoutExpiry.class).to(EnvCookieWafTagTimeoutExpiry.class);
		// Each bind needs its own expose; leaving one out hides that interface from other modules.
		expose(WafTagTimeoutExpiry.class);
	}
}
