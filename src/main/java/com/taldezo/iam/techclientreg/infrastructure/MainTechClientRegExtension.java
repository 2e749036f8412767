/*
 * Declares the extension for the tech-client-reg REST application. The annotation names the
 * packages that supply dependency providers, domain event subscribers, exception mappers and bean
 * mappers. The methods return the Guice modules and the JAX-RS classes to register.
 * jaxRsComponents joins the filter classes and the resource classes into one list. Adding a new
 * endpoint or filter means adding its class to the matching private stream below.
 */
package com.taldezo.iam.techclientreg.infrastructure;

import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.event.NoConfiguredEventSubscribersModule;
import com.taldezo.iam.common.infrastructure.filter.general.CharsetResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.CombinedRequestDelayAndIamSessionFilter;
import com.taldezo.iam.common.infrastructure.filter.general.ConfigurationLicensedFilter;
import com.taldezo.iam.common.infrastructure.filter.general.ConfigurationPresentFilter;
import com.taldezo.iam.common.infrastructure.filter.general.EnterExitFilter;
import com.taldezo.iam.common.infrastructure.filter.general.LegacyInjectorInitFilter;
import com.taldezo.iam.common.infrastructure.filter.general.LogContextFilter;
import com.taldezo.iam.common.infrastructure.filter.general.MediaTypeNormalizationFilter;
import com.taldezo.iam.common.infrastructure.filter.general.NoCacheFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SessionTerminationResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SessionTimeoutResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SystemAvailabilityFilter;
import com.taldezo.iam.common.infrastructure.filter.security.CorsFilter;
import com.taldezo.iam.common.infrastructure.filter.security.CsrfProtectionFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.FlowSessionCleanupResponseFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.TagRemovalFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.UserSessionCleanupResponseFilter;
import com.taldezo.iam.oauth2.infrastructure.factory.shared.OAuth2AuthorizationServerConfigModule;
import com.taldezo.iam.techclientreg.api.infrastructure.TechClientRegExtension;
import com.taldezo.iam.techclientreg.infrastructure.resource.OAuth2DynamicClientRegistrationResource;
import com.taldezo.iam.techclientreg.infrastructure.resource.TechClientRegDynamicStepActivationResource;
import com.taldezo.iam.techclientreg.infrastructure.resource.TechClientRegInteractiveGotoResource;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Dependency providers come from the base, common, flow-shared and login packages as well as this
 * application's own factory package. Domain event subscribers, however, are taken only from this
 * application's subscriber package. Exception mappers include the OAuth2 package, so OAuth2
 * exceptions raised by the registration endpoint are mapped alongside the common and flow ones.
 */
@RestApplicationConfiguration(
        dependencyProviders = {
                "com.taldezo.iam.base.infrastructure.factory",
                "com.taldezo.iam.common.infrastructure.factory",
                "com.taldezo.iam.flow.shared.infrastructure.factory",
                "com.taldezo.iam.login.app.infrastructure.factory.pub",
                "com.taldezo.iam.login.app.infrastructure.factory.shared",
                "com.taldezo.iam.login.rest.infrastructure.factory.shared",
                "com.taldezo.iam.techclientreg.infrastructure.factory"
        },
        domainEventSubscribers = {
                "com.taldezo.iam.techclientreg.infrastructure.event.subscriber"
        },
        exceptionMappers = {
                "com.taldezo.iam.common.infrastructure.exception",
                "com.taldezo.iam.flow.shared.infrastructure.exception",
                "com.taldezo.iam.oauth2.infrastructure.exception"
        },
        beanMappers = {
                "com.taldezo.iam.common.infrastructure.mapper",
                "com.taldezo.iam.flow.shared.infrastructure.mapper",
                "com.taldezo.iam.techclientreg.infrastructure.mapper"
        })
public final class MainTechClientRegExtension implements TechClientRegExtension {

    // Registers two modules: NoConfiguredEventSubscribersModule and the module that supplies the
    // Authorization Server configuration, which the factory modules of this application inject.
    // List.of returns an immutable list, so callers cannot add modules to it.
    @Override
    public Collection<Class<? extends com.google.inject.Module>> guiceModules() {
        return List.of(
                NoConfiguredEventSubscribersModule.class,
                OAuth2AuthorizationServerConfigModule.class
        );
    }

    // Stream.concat keeps encounter order, so the result holds the seventeen filter classes first
    // and then the three resource classes. toList yields an unmodifiable list.
    @Override
    public Collection<Class<?>> jaxRsComponents() {
        return Stream.concat(
                restFilters(),
                restResources()
        ).toList();
    }

    // The three resource classes that expose this application's endpoints: dynamic client
    // registration, step activation and interactive goto.
    private static Stream<Class<?>> restResources() {
        return Stream.of(
                OAuth2DynamicClientRegistrationResource.class,
                TechClientRegDynamicStepActivationResource.class,
                TechClientRegInteractiveGotoResource.class
        );
    }

    // Each filter named here is registered for this application through jaxRsComponents. A filter
    // class that is not listed is not registered by this extension.
    private static Stream<Class<?>> restFilters() {
        return Stream.of(
                CharsetResponseFilter.class,
                ConfigurationLicensedFilter.class,
                ConfigurationPresentFilter.class,
                CorsFilter.class,
                CsrfProtectionFilter.class,
                EnterExitFilter.class,
                FlowSessionCleanupResponseFilter.class,
                CombinedRequestDelayAndIamSessionFilter.class,
                LegacyInjectorInitFilter.class,
                LogContextFilter.class,
                MediaTypeNormalizationFilter.class,
                NoCacheFilter.class,
                SessionTerminationResponseFilter.class,
                SessionTimeoutResponseFilter.class,
                SystemAvailabilityFilter.class,
                TagRemovalFilter.class,
                UserSessionCleanupResponseFilter.class
        );
    }
}
