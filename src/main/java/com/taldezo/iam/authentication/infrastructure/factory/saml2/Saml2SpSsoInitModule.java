/*
 * Exposes the SP SSO access service, built inside this module so that it receives a private
 * StepResultFactory. That factory records step results under the SAML token authentication factor.
 */
package com.taldezo.iam.authentication.infrastructure.factory.saml2;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.application.service.saml2.sp.Saml2SpSsoAccessService;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

public final class Saml2SpSsoInitModule extends PrivateModule {

	@Provides
	StepResultFactory provideStepResultFactory() {
		// The factory is created anew each time the binding is provided and is visible only within
		// this module.
		return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.TOKEN_SAML);
	}

	@Override
	protected void configure() {
		// Untargeted binding lets the concrete class be built here, with its dependencies resolved
		// against the private step result factory.
		bind(Saml2SpSsoAccessService.class);
		expose(Saml2SpSsoAccessService.class);
	}

}
