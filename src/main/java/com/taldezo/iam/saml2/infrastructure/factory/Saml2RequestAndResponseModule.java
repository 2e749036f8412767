/*
 * Wraps the request and response held by Saml2RequestThreadContext for injection. The providers
 * are unscoped, so each injection builds a new wrapper around whatever the current thread holds at
 * that moment.
 */
package com.taldezo.iam.saml2.infrastructure.factory;

import com.taldezo.iam.saml2.infrastructure.request.Saml2Request;
import com.taldezo.iam.saml2.infrastructure.request.Saml2Response;
import com.taldezo.iam.saml2.infrastructure.util.Saml2RequestThreadContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Exposes {@link Saml2Request} and {@link Saml2Response}.
 */
public class Saml2RequestAndResponseModule extends PrivateModule {

	@Override
	protected void configure() {
		// no binding
	}

	@Provides
	@Exposed
	Saml2Request provideSamlRequest() {
		return new Saml2Request(Saml2RequestThreadContext.getRequest());
	}

	@Provides
	@Exposed
	Saml2Response provideSamlResponse() {
		return new Saml2Response(Saml2RequestThreadContext.getResponse());
	}

}
