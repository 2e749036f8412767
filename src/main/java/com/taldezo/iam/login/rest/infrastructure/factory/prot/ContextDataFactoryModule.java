/*
 * Guice private module that binds ContextDataFactory to ContextDataFactoryImpl and exposes only
 * the interface.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.infrastructure.contextdata.ContextDataFactoryImpl;
import com.google.inject.PrivateModule;

public final class ContextDataFactoryModule extends PrivateModule {
	@Override
	protected void configure() {
		bind(ContextDataFactory.class).to(ContextDataFactoryImpl.class);
		// Without expose the binding would stay private to this module, and the rest of the
		// injector could not inject ContextDataFactory.
		expose(ContextDataFactory.class);
	}
}
