/*
 * A Guice private module binds and exposes MaxFailedAttempts to its Nop implementation for this
 * REST context.
 */
package com.taldezo.iam.oauth2.infrastructure.factory.rest;

import com.taldezo.iam.common.domain.model.principal.MaxFailedAttempts;
import com.taldezo.iam.common.domain.model.principal.NopMaxFailedAttempts;
import com.google.inject.PrivateModule;

public final class MaxFailedAttemptsModule extends PrivateModule {
	
	@Override
	protected void configure() {
		bind(MaxFailedAttempts.class).to(NopMaxFailedAttempts.class);
		
		expose(MaxFailedAttempts.class);
	}
}
