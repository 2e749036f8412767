/*
 * Binds AuditTokenFactory to its implementation with one instance per request and exposes it.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.login.application.service.session.AuditTokenFactory;
import com.taldezo.iam.login.application.service.session.AuditTokenFactoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class AuditTokenFactoryModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(AuditTokenFactory.class).to(AuditTokenFactoryImpl.class).in(RequestScoped.class);
		expose(AuditTokenFactory.class);
	}
}
