/*
 * Builds one Guice injector from the servlet context and the loginapp modules listed in the
 * constructor, and hands out services resolved from it to the loginapp filters. Each filter here
 * creates its own instance in init, so every instance holds a separate injector with its own
 * singletons. Two nested private modules add a plugin repository and the per-request session
 * bindings: the session id, the flow-based session, the read-only session data and the
 * session-derived configuration context. Getters for request-scoped types resolve them on each
 * call and are meant for use while a request is being handled.
 */
package com.taldezo.iam.login.app.infrastructure.filter;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.factory.guice.GuiceInjectorFactory;
import com.taldezo.iam.common.application.service.session.AirlockControlCookieService;
import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.SessionId;
import com.taldezo.iam.common.domain.service.csp.ContentSecurityPolicyService;
import com.taldezo.iam.common.domain.service.request.HttpRequestInformationService;
import com.taldezo.iam.common.domain.service.session.CorrelationIdService;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.infrastructure.factory.Aes128GcmStateEncryptionModule;
import com.taldezo.iam.common.infrastructure.factory.AirlockControlCookieServiceModule;
import com.taldezo.iam.common.infrastructure.factory.CommonLoggingModule;
import com.taldezo.iam.common.infrastructure.factory.CommonRestInfrastructureModule;
import com.taldezo.iam.common.infrastructure.factory.ExpertModeRedisStateRepositoryModule;
import com.taldezo.iam.common.infrastructure.factory.HttpRequestInformationModule;
import com.taldezo.iam.common.infrastructure.factory.MigratingStateEncryptionModule;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.factory.RedisStateRepositoryModule;
import com.taldezo.iam.common.infrastructure.plugin.PluginRepository;
import com.taldezo.iam.common.infrastructure.servlet.ServletInjectorFactory;
import com.taldezo.iam.common.infrastructure.session.CachingCorrelationIdService;
import com.taldezo.iam.common.infrastructure.session.LogContextInitializer;
import com.taldezo.iam.core.infrastructure.scanner.ApplicationComponentClasspathScanner;
import com.taldezo.iam.flow.infrastructure.serialization.StateMachineSerializer;
import com.taldezo.iam.flow.shared.application.configuration.context.policy.SessionConfigurationContextSupplier;
import com.taldezo.iam.flow.shared.domain.model.session.FlowBasedIamSession;
import com.taldezo.iam.flow.shared.infrastructure.factory.SingleRequestPerUserServiceModule;
import com.taldezo.iam.flow.shared.infrastructure.session.FlowBasedIamSessionProcessing;
import com.taldezo.iam.log.processor.LogMessageProcessor;
import com.taldezo.iam.log.processor.NopLogMessageProcessor;
import com.taldezo.iam.login.app.infrastructure.factory.shared.ContentSecurityPolicyServiceModule;
import com.taldezo.iam.login.app.infrastructure.factory.shared.FlowUiConfigModule;
import com.taldezo.iam.login.app.infrastructure.factory.shared.LoginappConfigurationContextModule;
import com.taldezo.iam.login.app.infrastructure.factory.shared.LoginappIamSessionServiceModule;
import com.taldezo.iam.login.app.infrastructure.factory.shared.LoginappModule;
import com.taldezo.iam.login.app.infrastructure.factory.shared.LoginappRedisLegacyKeyHelperModule;
import com.taldezo.iam.login.app.infrastructure.factory.shared.LoginappSameSitePolicyModule;
import com.taldezo.iam.login.app.infrastructure.factory.shared.LoginappStateRepositoryModule;
import com.taldezo.iam.login.app.infrastructure.factory.shared.SessionTicketPersistenceModule;
import com.taldezo.iam.login.domain.service.uiresource.RequestUrlPatternUiResourceSetRuleService;
import com.taldezo.iam.login.infrastructure.factory.RequestUrlPatternUiResourceSetRuleModule;
import com.taldezo.iam.login.rest.infrastructure.factory.shared.LoginappWafTagTimeoutModule;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;
import jakarta.inject.Singleton;
import jakarta.servlet.ServletContext;

import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class LoginappServletInjectorFactory implements ServletInjectorFactory {

    /**
     * Set once in the constructor and only read afterwards; every getter resolves from it.
     */
    private final Injector injector;

    public LoginappServletInjectorFactory(ServletContext servletContext) {
        // Guice merges these modules regardless of their order in the array; the last two entries
        // from this file are the nested private modules below.
        Module[] modules = {
                new AirlockControlCookieServiceModule(),
                new CommonLoggingModule(),
                new CommonRestInfrastructureModule(),
                new ContentSecurityPolicyServiceModule(),
                new FlowUiConfigModule(),
                new HttpRequestInformationModule(),
                new LoginappConfigurationContextModule(),
                new LoginappIamSessionServiceModule(),
                new LoginappModule(),
                new LoginappRedisLegacyKeyHelperModule(),
                new LoginappSameSitePolicyModule(),
                new LoginappSevletInjectorModule(),
                new LoginappStateRepositoryModule(),
                new LoginappWafTagTimeoutModule(),
                new PluginConfigToLogicModule(),
                new PluginRepositoryModule(),
                new RequestUrlPatternUiResourceSetRuleModule(),
                new SessionTicketPersistenceModule(),
                new SingleRequestPerUserServiceModule(),
        };

        // Any failure while building the injector is thrown from this constructor, so a filter
        // creating the factory fails in its init.
        injector = GuiceInjectorFactory.factoryFromGlobalInjector(servletContext).createInjector(modules);
    }

    public RequestUrlPatternUiResourceSetRuleService getRequestUrlPatternUiResourceSetRuleService() {
        return injector.getInstance(RequestUrlPatternUiResourceSetRuleService.class);
    }

    public HttpRequestInformationService getHttpRequestInformationService() {
        // A TypeLiteral key for this non-generic type resolves the same binding as the plain class
        // would.
        return injector.getInstance(Key.get(new TypeLiteral<HttpRequestInformationService>() {
        }));
    }

    public LogContextInitializer getLogContextInitializer() {
        return injector.getInstance(LogContextInitializer.class);
    }

    public ConfigurationContext getConfigurationContext() {
        return injector.getInstance(ConfigurationContext.class);
    }

    /**
     * Request-scoped, so repeated calls within one request return the same supplier built by
     * provideConfigurationContextFromSession.
     */
    public SessionConfigurationContextSupplier getSessionConfigurationContextSupplier() {
        return injector.getInstance(SessionConfigurationContextSupplier.class);
    }

    public FlowBasedIamSessionProcessing getIamSessionProcessing() {
        return injector.getInstance(FlowBasedIamSessionProcessing.class);
    }

    public Optional<ReadOnlyIamSessionData> getReadOnlyIamSessionData() {
        // The TypeLiteral is required because the binding is for the generic
        // Optional<ReadOnlyIamSessionData>, which a Class literal cannot express. The value is
        // cached per request and is whatever retrieveReadOnlySessionData returned for it.
        return injector.getInstance(Key.get(new TypeLiteral<Optional<ReadOnlyIamSessionData>>() {
        }));
    }

    /**
     * This is the only getter declared by ServletInjectorFactory. The filters in this file reach
     * the others through the concrete type.
     */
    @Override
    public ContentSecurityPolicyService getContentSecurityPolicyService() {
        return injector.getInstance(ContentSecurityPolicyService.class);
    }

    public AirlockControlCookieService getAirlockControlCookieService() {
        return injector.getInstance(AirlockControlCookieService.class);
    }

    /**
     * Only the PluginRepository leaves this private module, and configure binds nothing because
     * the single provider method is its whole content.
     */
    private static class PluginRepositoryModule extends PrivateModule {

        @Override
        protected void configure() {
        }

        /**
         * Singleton within this injector, so the classpath scan for plugin logics runs once per
         * factory instance.
         */
        @Provides
        @Exposed
        @Singleton
        PluginRepository providePluginRepository() {
            // Besides the scanned plugin logics, the repository receives a fixed set of four
            // module classes.
            return new PluginRepository(ApplicationComponentClasspathScanner.getPluginLogics(),
                    Set.of(Aes128GcmStateEncryptionModule.class,
                            ExpertModeRedisStateRepositoryModule.class,
                            MigratingStateEncryptionModule.class,
                            RedisStateRepositoryModule.class));
        }

    }

    /**
     * CorrelationIdService stays internal to this private module. Every other binding here is
     * exposed to the rest of the injector.
     */
    private static class LoginappSevletInjectorModule extends PrivateModule {

        @Override
        protected void configure() {
            // Visible only inside this module, where provideSessionId uses it to determine a new
            // session id.
            bind(CorrelationIdService.class).to(CachingCorrelationIdService.class);
            // Any LogMessageProcessor injected from this injector is the no-op implementation.
            bind(LogMessageProcessor.class).to(NopLogMessageProcessor.class);
            expose(LogMessageProcessor.class);
            // IamSession is linked to FlowBasedIamSession, whose instance comes from
            // provideFlowBasedIamSession, so both keys yield the same object within one request.
            bind(IamSession.class).to(FlowBasedIamSession.class).in(RequestScoped.class);
            expose(IamSession.class);
        }

        @Provides
        @RequestScoped
        @Exposed
        SessionId provideSessionId(Optional<ReadOnlyIamSessionData> metadata,
                CorrelationIdService correlationIdService) {
            // Takes the id from the existing session data's supplier. If the Optional is empty, or
            // the supplier returns null (which map turns into empty), orElseGet falls back to a
            // fresh id from the correlation id service.
            return metadata.map(ReadOnlyIamSessionData::sessionId)
                    .map(Supplier::get)
                    .orElseGet(correlationIdService::determineNewSessionId);
        }

        @Provides
        @Exposed
        StateMachineSerializer provideStateMachineSerializer() {
            // Unscoped, so every attempt to inject a StateMachineSerializer from this injector
            // throws FailureException. Anything resolved here must not depend on one.
            throw new FailureException("not available");
        }

        @Provides
        @RequestScoped
        @Exposed
        SessionConfigurationContextSupplier provideConfigurationContextFromSession(
                Provider<Optional<ReadOnlyIamSessionData>> readOnlySessionMetaData) {
            // The Provider delays the session-data lookup until the supplier is called. The result
            // is empty when there is no session data or it carries no initial context.
            return () -> readOnlySessionMetaData.get().flatMap(ReadOnlyIamSessionData::initialContext);
        }

        @Provides
        @RequestScoped
        @Exposed
        FlowBasedIamSession provideFlowBasedIamSession(IamSessionService<FlowBasedIamSession> sessionService) {
            // Request scope makes this run at most once per request, so every injection of the
            // session in that request shares the object retrieveOrCreateSession returned.
            return sessionService.retrieveOrCreateSession();
        }

        @Provides
        @RequestScoped
        @Exposed
        Optional<ReadOnlyIamSessionData> provideReadOnlyIamSessionData(
                IamSessionService<FlowBasedIamSession> sessionService) {
            // Also cached per request, so the session service is asked once per request however
            // many getters or providers read the data.
            return sessionService.retrieveReadOnlySessionData();
        }

    }

}
