/*
 * Builds the request-scoped MtanSelfManagementService for phone-number self-management from
 * configuration. The chain starts at LoginappRestConfigSpec and narrows to the required mTAN
 * self-management section. From there it reaches BasicMtanSettings, whose handler, visible digits,
 * country code and SMS settings are each offered as their own binding. The one-time password
 * factory, the token management settings and the classes bound in configure all stay private, and
 * MtanSelfManagementService is the only binding this module exposes. None of the provider methods
 * has a scope, so Guice calls them again on every injection and they reread the current config
 * objects.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.application.configuration.mtan.BasicMtanSettings;
import com.taldezo.iam.common.application.configuration.mtan.MtanSettingsFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactory;
import com.taldezo.iam.common.domain.model.otp.OneTimePasswordFactoryImpl;
import com.taldezo.iam.common.domain.model.phone.VisiblePhoneNumberDigits;
import com.taldezo.iam.common.domain.service.phone.PhoneNumberService;
import com.taldezo.iam.common.domain.service.sms.MtanSmsFactory;
import com.taldezo.iam.common.domain.service.sms.SmsService;
import com.taldezo.iam.core.domain.model.phone.CountryCallingCode;
import com.taldezo.iam.core.domain.model.sms.validation.DefaultPhoneNumberValidator;
import com.taldezo.iam.core.misc.impl.authen.mtan.MtanHandler;
import com.taldezo.iam.flow.shared.api.domain.model.message.MtanMessageProvider;
import com.taldezo.iam.flow.shared.domain.model.message.GenericMtanMessageProvider;
import com.taldezo.iam.flow.shared.domain.model.message.MessageProviderHelper;
import com.taldezo.iam.flow.shared.domain.model.mtan.LoginMtanTokenRepository;
import com.taldezo.iam.flow.shared.domain.model.mtan.MtanTokens;
import com.taldezo.iam.login.application.configuration.mtan.MtanSelfManagementConfig;
import com.taldezo.iam.login.application.configuration.mtan.PhoneNumberChangeSettings;
import com.taldezo.iam.login.application.service.mtan.MtanNumberChangeValidator;
import com.taldezo.iam.login.application.service.mtan.MtanSelfManagementService;
import com.taldezo.iam.login.rest.application.configuration.LoginappRestConfigSpec;
import com.taldezo.iam.login.rest.application.configuration.UserSelfServiceConfig;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import java.time.Duration;
import java.util.Collections;
import java.util.Optional;

/**
 * Provides the service for self service user provisioning (phone number management etc)
 */
public class MtanSelfManagementServiceModule extends PrivateModule {

    @Provides
    MtanSelfManagementConfig settings(LoginappRestConfigSpec config) {
        // Both levels are required. A missing self-service section and a missing mTAN part inside
        // it are passed to checkPresent with different messages, so the failure names the level
        // that is absent. Most other providers here depend on the config this method returns.
        UserSelfServiceConfig provisioningSettings = ServiceConfigurationException.checkPresent(config.getUserSelfServiceSettings(),
                "User provisioning settings are required");
        return ServiceConfigurationException.checkPresent(provisioningSettings.getMtanSelfService(),
                "The mTAN self-management configuration is required within user provisioning");
    }

    @Provides
    MtanMessageProvider provideMtanMessageProvider(MtanSelfManagementConfig config,
                                                   MessageProviderHelper helper) {
        // The template key comes from configuration, but the 160 is fixed here. The supplier
        // passed next always yields an empty map.
        GenericMtanMessageProvider.GenericMtanMessageProviderSettings settings = new GenericMtanMessageProvider.GenericMtanMessageProviderSettings(config.getMessageTemplateKey(), 160);
        return new GenericMtanMessageProvider(settings, Collections::emptyMap, helper);
    }

    /**
     * The handler, visible digits, country code and both SMS settings below all derive from this
     * one object, so a wrong mTAN section affects all of them alike.
     */
    @Provides
    BasicMtanSettings basicSettings(MtanSelfManagementConfig selfManagementConfig) {
        return selfManagementConfig.getMtanSettings();
    }

    @Provides
    MtanHandler mtanHandler(BasicMtanSettings settings) {
        return settings.getMtanHandler();
    }

    @Provides
    VisiblePhoneNumberDigits phoneNumberDigits(BasicMtanSettings settings) {
        return settings.getVisiblePhoneNumberDigits();
    }

    @Provides
    CountryCallingCode countryCallingCode(BasicMtanSettings settings) {
        return settings.getDefaultCountryCode();
    }

    @Provides
    OneTimePasswordFactory provideOneTimePasswordFactory(MtanSelfManagementConfig config,
                                                         TimeProvider timeProvider) {
        // The token generator and the validity are handed over as suppliers, so they are read each
        // time the factory calls them, not once at provision time. Example: with no phone number
        // change section, or one whose validity is null, the validity supplier returns
        // Duration.ofHours(8).
        return new OneTimePasswordFactoryImpl(
                config::getTokenGenerator,
                () -> config.getPhoneNumberChangeSettings().map(
                        PhoneNumberChangeSettings::getValidityDuration).orElse(Duration.ofHours(8)),
                timeProvider
        );
    }

    /**
     * Turning the basic settings into SMS factory settings is left to MtanSettingsFactory, and the
     * SMS service settings below are handled the same way.
     */
    @Provides
    MtanSmsFactory.MtanSmsFactorySettings provideMtanSmsFactorySettings(BasicMtanSettings settings) {
        return MtanSettingsFactory.createMtanSmsFactorySettings(settings);
    }

    @Provides
    SmsService.SmsServiceSettings provideSmsServiceSettings(BasicMtanSettings settings) {
        return MtanSettingsFactory.createSmsServiceSettings(settings);
    }

    /**
     * This stays an Optional because the phone number change section may be absent, and the token
     * management settings below take it as it is.
     */
    @Provides
    Optional<PhoneNumberChangeSettings> phoneNumberChange(MtanSelfManagementConfig selfManagementConfig) {
        return selfManagementConfig.getPhoneNumberChangeSettings();
    }

    @Provides
    MtanSelfManagementService.MtanTokenManagementSettings provideMtanTokenManagementSettings(MtanTokens mtanTokens,
                                                                                             PhoneNumberService phoneNumberService,
                                                                                             OneTimePasswordFactory oneTimePasswordFactory,
                                                                                             SmsService smsService,
                                                                                             MtanSmsFactory mtanSmsFactory,
                                                                                             Validator<MtanSelfManagementService.MtanNumberChange> numberChangeValidator,
                                                                                             MtanSelfManagementConfig config,
                                                                                             Optional<PhoneNumberChangeSettings> phoneNumberChangeSettings) {
        // Collects the mTAN collaborators into one settings object. The number change validator is
        // the MtanNumberChangeValidator bound in configure, and the only value taken directly from
        // the config here is OTP case sensitivity.
        return MtanSelfManagementService.MtanTokenManagementSettings.builder()
                .mtanTokens(mtanTokens)
                .phoneNumberService(phoneNumberService)
                .otpFactory(oneTimePasswordFactory)
                .otpCaseSensitive(config.isOtpCaseSensitive())
                .smsService(smsService)
                .smsFactory(mtanSmsFactory)
                .numberChangeValidator(numberChangeValidator)
                .phoneNumberChangeSettings(phoneNumberChangeSettings)
                .build();
    }


    @Override
    protected void configure() {
        // Untargeted bindings let Guice build these concrete classes itself. They are unscoped
        // unless the classes carry a scope annotation of their own.
        bind(MtanTokens.class);
        bind(MtanSmsFactory.class);
        bind(SmsService.class);
        bind(PhoneNumberService.class);
        bind(LoginMtanTokenRepository.class);
        // TypeLiteral keeps the generic type argument, so Validator<String> and
        // Validator<MtanNumberChange> are separate keys. The phone number validator is one
        // instance shared by every injection.
        bind(new TypeLiteral<Validator<String>>() {
        }).toInstance(DefaultPhoneNumberValidator.defaultValidator());
        bind(new TypeLiteral<Validator<MtanSelfManagementService.MtanNumberChange>>() {
        }).to(MtanNumberChangeValidator.class);
        // Request scope gives one service per HTTP request. Injecting it outside an active request
        // scope makes Guice servlet throw.
        bind(MtanSelfManagementService.class).in(RequestScoped.class);
        expose(MtanSelfManagementService.class);
    }
}
