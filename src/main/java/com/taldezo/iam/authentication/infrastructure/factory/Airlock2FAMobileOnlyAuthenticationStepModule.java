package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAMobileOnlyAuthenticationStepConfig;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAMobileOnlyAuthenticationStepSession;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAMobileOnlyAuthenticationStepSettings;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactor;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorPriority;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalAuthTokenIdService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.Airlock2FAAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.QrCodeImageReaderImpl;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * A Guice module that exposes {@link Airlock2FAMobileOnlyAuthenticationStepSettings},
 * {@link Airlock2FAAuthenticationService} and {@link Airlock2FAMobileOnlyAuthenticationStepSession}.
 */
@ModuleForConfig(Airlock2FAMobileOnlyAuthenticationStepConfig.class)
public class Airlock2FAMobileOnlyAuthenticationStepModule extends Airlock2FAModuleForConfigBase
{
	/**
	 * Provides settings for the mobile only authentication step
	 * 
	 * @param airlock2FASettings        Settings for Airlock2FA
	 * @param stepConfig                settings configured in the step
	 * @return settings for the mobile only authentication step
	 */
	@Provides
	@Exposed
	Airlock2FAMobileOnlyAuthenticationStepSettings provideAirlock2FAMobileOnlyAuthenticationStepSettings(
			Airlock2FASettings airlock2FASettings,
			Airlock2FAMobileOnlyAuthenticationStepConfig stepConfig)
	{
		// The factor priority is fixed to mobile-only rather than read from config. A null scheme
		// override becomes an empty Optional. Bypass mode and payload encryption come from the
		// shared 2FA settings, while cooldown comes from the step config.
		return new Airlock2FAMobileOnlyAuthenticationStepSettings(stepConfig.getRedirectUri(),
				Optional.ofNullable(stepConfig.getSchemeOverride()),
				airlock2FASettings.isAllowFuturaeBypassMode(),
				new Airlock2FADeviceSettings(
						Airlock2FAFactorPriority.of(Airlock2FAFactor.MOBILE_ONLY),
						stepConfig.getCooldownSettings(),
						airlock2FASettings.getPayloadEncryptionSettings()));
	}


	/**
	 * @return {@link Airlock2FASettings} from {@link Airlock2FAMobileOnlyAuthenticationStepConfig}
	 */
	@Provides
	Airlock2FASettings provideAirlock2FASettings(Airlock2FAMobileOnlyAuthenticationStepConfig stepConfig)
	{
		// This is not exposed, so the shared settings are visible only to bindings inside this
		// module.
		return stepConfig.getAirlock2faSettings();
	}


	/**
	 * Retrieves the {@link Airlock2FAMobileOnlyAuthenticationStepSession} from the {@link FlowSession} if it exists.
	 *
	 * @param flowSession the session of the flow
	 * @return an empty {@link Optional} if {@link Airlock2FAMobileOnlyAuthenticationStepSession} has not been put into
	 *         the {@link FlowSession} before. An {@link Optional} with the step session otherwise.
	 */
	@Exposed
	@Provides
	Optional<Airlock2FAMobileOnlyAuthenticationStepSession> provideAirlock2FAMobileOnlyAuthenticationStepSession(FlowSession flowSession)
	{
		// This is empty when no mobile-only step session has been stored in the flow session yet.
		return StepSessionModuleHelper.tryRetrieveStepSession(flowSession, Airlock2FAMobileOnlyAuthenticationStepSession.class);
	}


	/**
	 * @return empty
	 */
	@Exposed
	@Provides
	Optional<Airlock2FAApprovalAuthTokenIdService> provideAirlock2FAApprovalAuthTokenIdService()
	{
		// This step never supplies an approval token id service. The empty Optional is exposed so
		// consumers that inject the Optional still resolve.
		return Optional.empty();
	}


	@Override
	protected void configure()
	{
		// This keeps the bindings from Airlock2FAModuleForConfigBase. Dropping the call removes
		// them from this module.
		super.configure();

		// The explicit binding builds the factory inside this private module, where the module's
		// private bindings are visible to it.
		bind(FuturaeAuthenticationRequestFactory.class);

		bind(Airlock2FAAuthenticationService.class).to(Airlock2FAAuthenticationServiceImpl.class);
		// Only the authentication service leaves the module. The request factory and the QR reader
		// stay private.
		expose(Airlock2FAAuthenticationService.class);

		bind(QrCodeImageReader.class).to(QrCodeImageReaderImpl.class);
	}
}
