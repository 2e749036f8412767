package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.airlock2fa.Airlock2FAUserFactorAuthenticationStepConfig;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAAuthenticationStepSession;
import com.taldezo.iam.authentication.domain.model.airlock2fa.Airlock2FAAuthenticationStepSettings;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatusSettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAApprovalAuthTokenIdService;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthenticationService;
import com.taldezo.iam.factor.domain.service.airlock2fa.AuthenticationStatusService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.Airlock2FAAuthenticationServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthenticationRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.QrCodeImageReaderImpl;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.api.application.configuration.message.Airlock2FAMessageProviderConfig;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessageProvider;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.google.inject.Exposed;
import com.google.inject.Provides;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A Guice module that exposes {@link Airlock2FAAuthenticationStepSettings}, {@link Airlock2FAAuthenticationStepSession}
 * and {@link Airlock2FAAuthenticationService}.
 */
@ModuleForConfig(Airlock2FAUserFactorAuthenticationStepConfig.class)
public final class Airlock2FAUserFactorAuthenticationStepModule extends Airlock2FAModuleForConfigBase
{
	/**
	 * Provides settings by transferring the step configuration to settings.
	 * 
	 * @param settings        general settings of Airlock2FA
	 * @param stepConfig        the configuration settings of the step
	 * @param configToLogic Service to retrieve the logic implementation for a configuration entry.
	 * @param loginIdProvider provides the login id
	 * @return settings for this step containing aggregated settings
	 */
	@Provides
	@Exposed
	Airlock2FAAuthenticationStepSettings provideAirlock2FAAuthenticationStepSettings(Airlock2FASettings settings,
			Airlock2FAUserFactorAuthenticationStepConfig stepConfig,
			PluginConfigToLogic configToLogic,
            Optional<ValueProvider<String>> loginIdProvider)
	{

		// This combines the step config with the shared 2FA settings. The device settings take
		// their factor priority from the step, unlike the mobile-only step, which fixes it. Each
		// tag list becomes a set, and a missing message provider config becomes empty.
		return Airlock2FAAuthenticationStepSettings.builder()
				.maxFailedPasscodeCheckAttempts(stepConfig.getMaxFailedPasscodeCheckAttempts())
				.deviceSettings(new Airlock2FADeviceSettings(stepConfig.getFactorPriority(),
						stepConfig.getCooldownSettings(),
						settings.getPayloadEncryptionSettings()))
				.enforceDeviceSelection(stepConfig.isEnforceDeviceSelection())
				.pushToAllEnabled(stepConfig.isEnablePushToAll())
				.frontEndBaseUrl(settings.getFuturaeServer().getFrontEndUrl())
				.tagsOnSuccessfulOneTouch(mapTags(stepConfig.getTagsOnSuccessfulOneTouch(), configToLogic))
				.tagsOnSuccessfulOnlineQrCode(mapTags(stepConfig.getTagsOnSuccessfulOnlineQrCode(), configToLogic))
				.tagsOnSuccessfulPasscodeCheck(mapTags(stepConfig.getTagsOnSuccessfulPasscodeCheck(), configToLogic))
				.tagsOnSuccessfulOfflineQrCode(mapTags(stepConfig.getTagsOnSuccessfulOfflineQrCode(), configToLogic))
				.tagsOnSuccessfulBypass(mapTags(stepConfig.getTagsOnSuccessfulBypass(), configToLogic))
				.enableBypassMode(settings.isAllowFuturaeBypassMode())
                .loginIdProvider(loginIdProvider)
				.oneTouchMessageProvider(mapMessageProvider(stepConfig.getMessageProvider(), configToLogic))
				.qrCodeMessageProvider(mapMessageProvider(stepConfig.getQrCodeMessageProvider(), configToLogic))
				.shortLivedOnlineQrCodeSettings(stepConfig.getShortLivedOnlineQrCodeSettings())
				.build();
	}

    /**
     * Provides a ValueProvider util which is configured to generate the login id
     *
     * @param stepConfig        the configuration settings of this step
     * @return ValueProvider util which is configured to generate the login id
     */
    @Provides
    Optional<ValueProvider<String>> provideLoginIdGenerator(Airlock2FAUserFactorAuthenticationStepConfig stepConfig)
    {
        // When generation is off, the Optional is empty and no generator is read.
        if (stepConfig.isGenerateLoginId())
        {
            // The generator is read and called each time the provider is invoked, so every call
            // creates a new string rather than reusing one.
            return Optional.of(() -> stepConfig.getLoginIdGenerator().createString(null));
        }

        return Optional.empty();
    }

	/**
	 * A null config gives an empty Optional instead of a lookup.
	 */
	private Optional<Airlock2FAMessageProvider> mapMessageProvider(
			@Nullable Airlock2FAMessageProviderConfig messageProvider,
			PluginConfigToLogic configToLogic)
	{
		return Optional.ofNullable(messageProvider).map(configToLogic::getLogic);
	}

	/**
	 * Each TagConfig must resolve to a Tag, or the cast throws ClassCastException. Collecting into
	 * a Set drops duplicates by Tag equality and keeps no order. An empty list yields an empty
	 * set.
	 */
	private static Set<Tag> mapTags(List<TagConfig> tagConfigs, PluginConfigToLogic configToLogic)
	{
		return tagConfigs.stream()
				.map(tagConfig -> (Tag) configToLogic.getLogic(tagConfig))
				.collect(Collectors.toSet());
	}


	/**
	 * Retrieves the {@link Airlock2FAAuthenticationStepSession} from the {@link FlowSession} if it exists.
	 *
	 * @param flowSession the session of the flow
	 * @return an empty {@link Optional} if {@link Airlock2FAAuthenticationStepSession} has not been put into the {@link FlowSession} before.
	 * An {@link Optional} with the step session otherwise.
	 */
	@Exposed
	@Provides
	Optional<Airlock2FAAuthenticationStepSession> provideAirlock2FAAuthenticationStepSession(FlowSession flowSession)
	{
		// This is empty when no step session of this type has been stored in the flow session yet.
		return StepSessionModuleHelper.tryRetrieveStepSession(flowSession, Airlock2FAAuthenticationStepSession.class);
	}


	/**
	 * Unlike the mobile-only module, this exposes the shared settings to consumers outside the
	 * module.
	 */
	@Exposed
	@Provides
	Airlock2FASettings provideAirlock2FASettings(Airlock2FAUserFactorAuthenticationStepConfig config)
	{
		return config.getAirlock2faSettings();
	}


	/**
	 * Only the lock-on-fraud flag is carried over. The binding is not exposed, so only bindings
	 * inside this module can use it.
	 */
	@Provides
	AuthenticationStatusSettings provideAuthenticationStatusSettings(final Airlock2FASettings airlock2FASettings)
	{
		return new AuthenticationStatusSettings(airlock2FASettings.isLockUserOnFraud());
	}


	/**
	 * @return empty
	 */
	@Exposed
	@Provides
	Optional<Airlock2FAApprovalAuthTokenIdService> provideAirlock2FAApprovalAuthTokenIdService()
	{
			// This step supplies no approval token id service. The empty Optional is exposed so
			// consumers that inject the Optional still resolve.
			return Optional.empty();
	}

	@Override
	protected void configure()
	{
		// This keeps the bindings from Airlock2FAModuleForConfigBase. Dropping the call removes
		// them.
		super.configure();

		// The explicit binding builds the factory inside this private module so it sees the
		// private bindings.
		bind(FuturaeAuthenticationRequestFactory.class);

		bind(Airlock2FAAuthenticationService.class).to(Airlock2FAAuthenticationServiceImpl.class);
		expose(Airlock2FAAuthenticationService.class);

		bind(QrCodeImageReader.class).to(QrCodeImageReaderImpl.class);

		// The status service is built inside this module, where AuthenticationStatusSettings is
		// bound, and is then exposed for use outside.
		bind(AuthenticationStatusService.class);
		expose(AuthenticationStatusService.class);
	}
}
