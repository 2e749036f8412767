/*
 * Guice private module that binds ContextDataFactory to ContextDataFactoryImpl and exposes only
 * the interface.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.infrastructure.contextdata.ContextDataFactoryImpl;
import com.google.inject.PrivateModule;

public final class ContextDataFactoryModule extends PrivateModule {

	protected void configure() {
		bind(ContextDataFactory.class).to(ContextDataFactoryImpl.class);
		expose(ContextDataFactory.class);
	}
}
