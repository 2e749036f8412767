/*
 * Binds SessionIdService to SessionIdServiceImpl without a scope in this module and exposes only
 * the interface, so other modules inject SessionIdService and never see the implementation
 * binding.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.common.domain.service.SessionIdService;
import com.taldezo.iam.common.infrastructure.session.SessionIdServiceImpl;
import com.google.inject.PrivateModule;

/**
 * Object mapper module that creates and exposes {@link SessionIdService}.
 */
public final class AdminappSessionIdServiceModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(SessionIdService.class).to(SessionIdServiceImpl.class);
		expose(SessionIdService.class);
	}
}
