/*
 * Binds RiskTagFactory to RiskTagFactoryImpl in a private module and exposes only the interface,
 * so callers cannot inject the implementation through it.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.api.domain.model.risk.RiskTagFactory;
import com.taldezo.iam.authentication.infrastructure.risk.RiskTagFactoryImpl;
import com.google.inject.PrivateModule;

public final class RiskTagFactoryModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(RiskTagFactory.class).to(RiskTagFactoryImpl.class);
		expose(RiskTagFactory.class);
	}
}
