/*
 * Wires the Kerberos authentication step for Guice from a KerberosAuthStepConfig. Config values
 * feed two private bindings, the validate-action factory and the logging info, which are used only
 * to build the exposed KerberosService. The step session is read from the current FlowSession. The
 * username settings and the authentication method are also derived from the config and exposed,
 * and the SPNEGO ticket extractor interface is bound to its implementation and exposed. Only
 * bindings marked @Exposed or passed to expose() are visible outside this private module.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.kerberos.KerberosAuthStepConfig;
import com.taldezo.iam.authentication.domain.model.kerberos.KerberosAuthSettings;
import com.taldezo.iam.authentication.domain.model.kerberos.KerberosAuthStepSession;
import com.taldezo.iam.authentication.domain.model.kerberos.SpnegoTicketExtractor;
import com.taldezo.iam.authentication.infrastructure.service.kerberos.SpnegoTicketExtractorImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.core.misc.impl.authen.AuthenticationMethodFactory;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.infrastructure.step.StepSessionModuleHelper;
import com.taldezo.iam.login.application.service.kerberos.ConfigLoggingInfo;
import com.taldezo.iam.login.application.service.kerberos.KerberosService;
import com.taldezo.iam.login.application.service.kerberos.KerberosServiceImpl;
import com.taldezo.iam.login.application.service.kerberos.KerberosValidateActionFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(KerberosAuthStepConfig.class)
public final class KerberosAuthStepModule extends PrivateModule {

    /**
     * Not exposed, so only providers inside this module, here provideKerberosService, can receive
     * this factory.
     */
    @Provides
    KerberosValidateActionFactory provideKerberosValidateActionFactory() {
        return new KerberosValidateActionFactory();
    }

    /**
     * Always a non-empty Optional; it pairs the service principal with the keytab file path so
     * KerberosServiceImpl receives them together.
     */
    @Provides
    Optional<ConfigLoggingInfo> provideConfigLoggingInfo(KerberosAuthStepConfig config) {
        return Optional.of(new ConfigLoggingInfo(config.getServicePrincipal(), config.getKeytabFile()));
    }

    /**
     * No scope annotation, so Guice calls this on each injection and re-reads the step session
     * from the FlowSession in hand.
     */
    @Exposed
    @Provides
    KerberosAuthStepSession provideKerberosAuthStepSession(FlowSession flowSession) {
        return StepSessionModuleHelper.retrieveStepSession(flowSession, KerberosAuthStepSession.class);
    }

    @Exposed
    @Provides
    KerberosService provideKerberosService(KerberosAuthStepConfig config, KerberosValidateActionFactory kerberosValidateActionFactory, Optional<ConfigLoggingInfo> configLoggingInfo) {
        return new KerberosServiceImpl(config.getServiceSubject(), kerberosValidateActionFactory, configLoggingInfo);
    }

    @Exposed
    @Provides
    KerberosAuthSettings provideKerberosAuthenticationSettings(KerberosAuthStepConfig config) {
        return new KerberosAuthSettings(config.getServicePrincipal(), config.isStripDomainFromUsername());
    }

    @Exposed
    @Provides
    AuthenticationMethod provideAuthenticationMethod(KerberosAuthStepConfig config) {
        return AuthenticationMethodFactory.authMethodFor(config.getAuthenticationMethodId());
    }

    @Override
    protected void configure() {
        // The binding alone stays private to this module; expose makes the extractor injectable
        // elsewhere.
        bind(SpnegoTicketExtractor.class).to(SpnegoTicketExtractorImpl.class);
        expose(SpnegoTicketExtractor.class);
    }
}
