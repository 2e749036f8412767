package com.taldezo.iam.saml2.infrastructure.factory;

import com.taldezo.iam.core.misc.authorization.AccessController;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Exposes an empty optional {@link AccessController}, as no access controller is available in the SAML2 module.
 */
public class Saml2AccessControllerModule extends PrivateModule {

	@Override
	protected void configure() {
		// no binding
	}

	/**
	 * Consumers receive an empty Optional and must treat a missing access controller as a normal
	 * case.
	 */
	@Provides
	@Exposed
	Optional<AccessController> provideAccessController() {
		return Optional.empty();
	}

}
