/*
 * Shared base for Airlock2FA activation step modules, left out of automatic registration and
 * abstract, so it is never instantiated on its own. configure() adds QR code reading, token ID
 * handling and enrollment bindings on top of the base class. It exposes the reader, the token ID
 * coder and the token ID service, and it keeps the enrollment pieces private. The provider methods
 * read Airlock2FASettings, which this class does not bind, so a subclass, the base class or an
 * enclosing injector must supply it.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.infrastructure.injection.SkipAutoRegistration;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoder;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAUrlConverterService;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;
import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider;
import com.taldezo.iam.factor.domain.service.airlock2fa.enrollment.Airlock2FAAuthApiEnrollmentService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.Airlock2FAAuthApiEnrollmentServiceImpl;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiEnrollmentRequestFactory;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.QrCodeImageReaderImpl;
import com.taldezo.iam.flow.api.domain.model.flow.FlowId;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.application.configuration.FlowConfig;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.flow.shared.domain.model.airlock2fa.activation.Airlock2FAActivationStepSession;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAAuthTokenIdService;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.google.inject.Exposed;
import com.google.inject.Provides;

@SkipAutoRegistration
public abstract class CommonAirlock2FAActivationStepModule extends Airlock2FAModuleForConfigBase {

    @Override
    protected void configure() {
        // Must run before the additions below so the base class's bindings are in place.
        super.configure();
        bind(QrCodeImageReader.class).to(QrCodeImageReaderImpl.class);
        expose(QrCodeImageReader.class);
        // Exposed without a binding in this class, so it relies on super.configure() or a
        // just-in-time binding.
        expose(Airlock2FAAuthTokenIdCoder.class);
        // This untargeted binding makes the enrollment request factory injectable within this
        // module.
        bind(FuturaeAuthApiEnrollmentRequestFactory.class);
        // The enrollment service stays private: bindings inside the module may inject it, but
        // consumers outside cannot.
        bind(Airlock2FAAuthApiEnrollmentService.class).to(Airlock2FAAuthApiEnrollmentServiceImpl.class);
        bind(Airlock2FAAuthTokenIdService.class);
        expose(Airlock2FAAuthTokenIdService.class);
    }

    @Exposed
    @Provides
    Airlock2FAActivationStepSession provideAirlock2FAActivationStepSession(FlowSession flowSession) {
        // Reads this step's session state out of the flow session through StepSessionModuleHelper.
        return StepSessionModuleHelper.retrieveStepSession(flowSession, Airlock2FAActivationStepSession.class);
    }

    @Provides
    FlowId provideFlowId(FlowConfig config) {
        // The flow ID comes from the flow config and stays private to this module.
        return config.getFlowId();
    }

    @Provides
    Airlock2FAUrlConverterService provideAirlock2FAUrlConverterService(Airlock2FASettings settings) {
        // Both base URLs come from the server section of the settings.
        return Airlock2FAUrlConverterService.builder()
                .frontEndBaseUrl(settings.getFuturaeServer().getFrontEndUrl())
                .backEndBaseUrl(settings.getFuturaeServer().getBackEndUrl())
                .build();
    }

    @Provides
    Airlock2FAAccountDisplayNameProvider provideAirlock2FAAccountDisplayNameProvider(Airlock2FASettings config) {
        // The configured display name provider is turned into its logic object through logic().
        return config.getAccountDisplayNameProvider().logic();
    }
}
