/*
 * Supplies the UserParam converter for JAX-RS. Each transformer lookup first asks Jersey's
 * injection manager for the Guice Injector, then asks that Injector for a UriUserIdTransformer.
 */
package com.taldezo.iam.common.application;

import com.taldezo.iam.common.infrastructure.targetuser.UriUserIdTransformer;
import com.google.inject.Injector;

import jakarta.ws.rs.core.Context;

import org.glassfish.jersey.internal.inject.InjectionManager;

public class UserParamConverterProvider extends AbstractUserParamConverterProvider {

	private final InjectionManager injectionManager;

	public UserParamConverterProvider(@Context InjectionManager injectionManager) {
		this.injectionManager = injectionManager;
	}

	@Override
	protected UserParamConverter getUserParamConverter() {
		// Creates a new converter on each call; the method reference delays the Guice lookup until
		// fromString runs.
		return new UserParamConverter(this::getUriUserIdTransformer);
	}

	private UriUserIdTransformer getUriUserIdTransformer() {
		Injector injector = injectionManager.getInstance(Injector.class);
		return injector.getInstance(UriUserIdTransformer.class);
	}

}
