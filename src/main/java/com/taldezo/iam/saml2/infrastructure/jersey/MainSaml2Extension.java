/*
 * Declares what the SAML2 REST application registers: the JAX-RS request and response filters, the
 * five SAML2 resource classes, the Guice modules and one initialization hook. jaxRsComponents
 * joins the filter stream and the resource stream into a single list. The annotation names the
 * package holding the exception mappers and the packages of dependency providers for this
 * application. Every entry is a class, not an instance, so the framework that consumes this
 * extension creates the objects. Position in these lists does not set the order in which filters
 * run; JAX-RS orders filters by their @Priority values.
 */
package com.taldezo.iam.saml2.infrastructure.jersey;

import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.api.infrastructure.ApplicationInitializationHook;
import com.taldezo.iam.common.infrastructure.event.NoConfiguredEventSubscribersModule;
import com.taldezo.iam.common.infrastructure.filter.general.CharsetResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.CombinedRequestDelayAndIamSessionFilter;
import com.taldezo.iam.common.infrastructure.filter.general.ConfigurationLicensedFilter;
import com.taldezo.iam.common.infrastructure.filter.general.ConfigurationPresentFilter;
import com.taldezo.iam.common.infrastructure.filter.general.ContentSecurityPolicyJerseyFilter;
import com.taldezo.iam.common.infrastructure.filter.general.EnterExitFilter;
import com.taldezo.iam.common.infrastructure.filter.general.LegacyInjectorInitFilter;
import com.taldezo.iam.common.infrastructure.filter.general.LogContextFilter;
import com.taldezo.iam.common.infrastructure.filter.general.MediaTypeNormalizationFilter;
import com.taldezo.iam.common.infrastructure.filter.general.NoCacheFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SessionTerminationResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SessionTimeoutResponseFilter;
import com.taldezo.iam.common.infrastructure.filter.general.SystemAvailabilityFilter;
import com.taldezo.iam.flow.shared.infrastructure.NoFlowModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.FlowAttributesModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.SingleRequestPerUserServiceModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.UserSessionModule;
import com.taldezo.iam.login.api.infrastructure.Saml2Extension;
import com.taldezo.iam.saml2.infrastructure.jersey.filter.Saml2FlowConfigPresentFilter;
import com.taldezo.iam.saml2.infrastructure.jersey.filter.Saml2RequestThreadContextFilter;
import com.taldezo.iam.saml2.infrastructure.resource.Saml2IdpArtifactResolutionResource;
import com.taldezo.iam.saml2.infrastructure.resource.Saml2IdpSloResource;
import com.taldezo.iam.saml2.infrastructure.resource.Saml2IdpSsoResource;
import com.taldezo.iam.saml2.infrastructure.resource.Saml2SpSloResource;
import com.taldezo.iam.saml2.infrastructure.resource.Saml2SpSsoResource;
import com.taldezo.iam.saml2.infrastructure.state.Saml2StateStoreMapsInitializationHook;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * The main extension of the saml2 flow.
 */
@RestApplicationConfiguration(
        exceptionMappers = "com.taldezo.iam.saml2.infrastructure.exception",
        dependencyProviders = {
                "com.taldezo.iam.base.infrastructure.factory",
                "com.taldezo.iam.common.infrastructure.factory",
                "com.taldezo.iam.login.app.infrastructure.factory.shared",
                "com.taldezo.iam.login.rest.infrastructure.factory.shared",
                "com.taldezo.iam.saml2.infrastructure.factory",
                "com.taldezo.iam.saml2.infrastructure.factory"})
public final class MainSaml2Extension implements Saml2Extension {

    @Override
    public Collection<Class<?>> jaxRsComponents() {
        // Stream.toList yields an unmodifiable list, filters first and then resources; a new
        // component goes into one of the two helpers below rather than into this method.
        return Stream.concat(restFilters(), restResources()).toList();
    }

    // Fifteen filters, applied to every resource in the application because none of them is bound
    // to a name. Saml2FlowConfigPresentFilter rejects any resource class missing from its own IdP
    // and SP sets, so the two lists must be kept in step.
    private static Stream<Class<?>> restFilters() {
        return Stream.of(
                CharsetResponseFilter.class,
                ConfigurationLicensedFilter.class,
                ConfigurationPresentFilter.class,
                ContentSecurityPolicyJerseyFilter.class,
                EnterExitFilter.class,
                CombinedRequestDelayAndIamSessionFilter.class,
                LegacyInjectorInitFilter.class,
                LogContextFilter.class,
                MediaTypeNormalizationFilter.class,
                NoCacheFilter.class,
                Saml2FlowConfigPresentFilter.class,
                Saml2RequestThreadContextFilter.class,
                SessionTerminationResponseFilter.class,
                SessionTimeoutResponseFilter.class,
                SystemAvailabilityFilter.class);
    }

    // Three IdP resources and two SP resources, matching IDP_ENDPOINTS and SP_ENDPOINTS in
    // Saml2FlowConfigPresentFilter. A resource added here but not there gets a 500 on every
    // request.
    private static Stream<Class<?>> restResources() {
        return Stream.of(
                Saml2IdpArtifactResolutionResource.class,
                Saml2IdpSloResource.class,
                Saml2IdpSsoResource.class,
                Saml2SpSloResource.class,
                Saml2SpSsoResource.class);
    }

    // The list is immutable and holds module classes. Which of these modules are bound, and how,
    // is left to the code that reads this extension.
    @Override
    public Collection<Class<? extends com.google.inject.Module>> guiceModules() {
        return List.of(
                FlowAttributesModule.class,
                NoConfiguredEventSubscribersModule.class,
                NoFlowModule.class,
                SingleRequestPerUserServiceModule.class,
                UserSessionModule.class);
    }

    // A single hook, Saml2StateStoreMapsInitializationHook, runs when the application initializes.
    @Override
    public Collection<Class<? extends ApplicationInitializationHook>> initializationHooks() {
        return List.of(Saml2StateStoreMapsInitializationHook.class);
    }

}
