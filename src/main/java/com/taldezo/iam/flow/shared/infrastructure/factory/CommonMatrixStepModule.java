/*
 * Guice private module for the shared matrix-card checking step. It exposes three things: an
 * authenticator configured from CommonMatrixCheckingStepConfig, the authentication method looked
 * up by its configured id, and this step's session state. That state is taken from the current
 * flow session.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.core.misc.impl.authen.MatrixAuthenticator;
import com.taldezo.iam.core.misc.impl.authen.MatrixcardAuthenticator;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.application.configuration.matrix.CommonMatrixCheckingStepConfig;
import com.taldezo.iam.flow.shared.domain.model.matrix.MatrixCheckingStepSession;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CommonMatrixCheckingStepConfig.class)
public final class CommonMatrixStepModule extends PrivateModule {

	@Exposed
	@Provides
	MatrixAuthenticator provideMatrixAuthenticator(final CommonMatrixCheckingStepConfig config) {
		// Every matrix setting is copied onto the TAN challenge authenticator builder. A missing
		// response validity becomes 0; any other value is narrowed with intValue(), so a
		// configured 30000 is passed on as 30000.
		return MatrixcardAuthenticator.tanChallengeAuthenticator(config.getTanListType().getTanChallengeAuthenticatorType())
				.maxRetries(config.getMaxRetries())
				.maxUnansweredChallenges(config.getMaxUnansweredChallenges())
				.newChallengeOnRetry(config.isNewChallengeOnRetry())
				.responseValidityMillis(config.getResponseValidityMillis() == null ? 0 : config.getResponseValidityMillis().intValue())
				.startIndex(config.getStartIndex())
				.tanService(config.getTanService())
				.tokenListRenderer(config.getTokenListRenderer())
				.countUnansweredChallenges(config.isCountUnansweredChallenges())
				.unansweredChallengeTimeout(config.getUnansweredChallengeTimeout())
				.build();
	}

	@Exposed
	@Provides
	AuthenticationMethod provideAuthenticationMethod(final CommonMatrixCheckingStepConfig config) {
		// The authentication method is resolved only from the configured id, through
		// AuthenticationMethodFactory.
		return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
	}

	@Exposed
	@Provides
	MatrixCheckingStepSession provideMatrixAuthStepSession(final FlowSession flowSession) {
		// The step session is retrieved from the injected FlowSession, so each flow session gets
		// its own MatrixCheckingStepSession.
		return StepSessionModuleHelper.retrieveStepSession(flowSession, MatrixCheckingStepSession.class);
	}

	protected void configure() {
	}
}
