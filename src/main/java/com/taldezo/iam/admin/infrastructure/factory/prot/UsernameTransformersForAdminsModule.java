/*
 * Guice private module exposing a UsernameTransformationManager created with its no-argument
 * constructor, one per request; it binds nothing else, so the manager gets no collaborators
 * injected from here.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.core.misc.authen.UsernameTransformationManager;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class UsernameTransformersForAdminsModule extends PrivateModule {

	@RequestScoped
	@Provides
	@Exposed
	UsernameTransformationManager provideUsernameTransformationManager() {
		return new UsernameTransformationManager();
	}

	@Override
	protected void configure() {}
}
