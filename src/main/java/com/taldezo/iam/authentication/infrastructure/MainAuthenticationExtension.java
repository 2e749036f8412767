/*
 * Declares what makes up the authentication REST application. The class annotation lists package
 * names for dependency providers, domain event subscribers, exception mappers and bean mappers.
 * guiceModules lists Guice module classes, and jaxRsComponents lists JAX-RS filter and resource
 * classes. Every entry is a class literal or a package-name string, not an instance, so creating
 * and wiring the objects is left to whoever reads these declarations. jaxRsComponents joins the
 * two private stream factories, filters first, into one list. Each factory builds a new stream on
 * every call, so the class keeps no state and its methods can be called in any order and any
 * number of times.
 */
package com.taldezo.iam.authentication.infrastructure;

import com.taldezo.iam.authentication.api.infrastructure.AuthenticationExtension;
import com.taldezo.iam.authentication.infrastructure.factory.saml2.Saml2IdentityPropagatorModule;
import com.taldezo.iam.authentication.infrastructure.factory.saml2.Saml2SpSsoInitModule;
import com.taldezo.iam.authentication.infrastructure.resource.Airlock2FAActivationAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.Airlock2FAAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.Airlock2FARecoveryAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.ApplicationAccessByAppIdFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.ApplicationAccessByOAuth2AuthorizationResource;
import com.taldezo.iam.authentication.infrastructure.resource.ApplicationAccessByURIFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.ApplicationAccessDefaultApplicationResource;
import com.taldezo.iam.authentication.infrastructure.resource.AuthenticationAcknowledgeMessageFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.AuthenticationDynamicStepActivationResource;
import com.taldezo.iam.authentication.infrastructure.resource.AuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.AuthenticationInteractiveGotoResource;
import com.taldezo.iam.authentication.infrastructure.resource.AuthenticationInteractiveSelectionResource;
import com.taldezo.iam.authentication.infrastructure.resource.AuthenticationTermsOfServiceFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.AuthenticationUiConfigurationResource;
import com.taldezo.iam.authentication.infrastructure.resource.CrontoActivationAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.CrontoAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.CrontoPushActivationAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.CurrentAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.DeviceTokenFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.DeviceTokenRegistrationAuthFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.EmailOtpAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.EmailVerificationAuthFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.FidoAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.FidoRegistrationAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.GenericOtpAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.KerberosAuthenticationResource;
import com.taldezo.iam.authentication.infrastructure.resource.LocationInterpretationResource;
import com.taldezo.iam.authentication.infrastructure.resource.MatrixAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.MigrationResource;
import com.taldezo.iam.authentication.infrastructure.resource.MtanAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.MtanRegistrationAuthResource;
import com.taldezo.iam.authentication.infrastructure.resource.OAuth2ClientAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.OAuth2ConsentFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.OAuth2UiConfigurationResource;
import com.taldezo.iam.authentication.infrastructure.resource.OathOtpActivationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.OathOtpAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.PasswordAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.Saml2IdpAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.Saml2SpAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.SecretQuestionsProvisioningFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.SsiAuthResource;
import com.taldezo.iam.authentication.infrastructure.resource.UserDataEditAuthFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.UserIdentificationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.UsernamePasswordAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.VascoOtpAuthenticationFlowResource;
import com.taldezo.iam.authentication.infrastructure.resource.oneshot.OneShotAuthenticationResource;
import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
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
import com.taldezo.iam.common.infrastructure.reporting.factory.RequestEnvironmentReportingDataModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.step.Airlock2FADeleteDevicesStepModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider.Airlock2FACooldownPredicateModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider.Airlock2FADeviceUsedForLoginPredicateModule;
import com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider.Airlock2FALoginDeviceUnlessLastDeviceIdProviderModule;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.FlowSessionCleanupResponseFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.TagRemovalFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.UserPrincipalSaveFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.UserSessionCleanupResponseFilter;
import com.taldezo.iam.keymanagementservice.infrastructure.factory.AwsKmsModule;
import com.taldezo.iam.keymanagementservice.infrastructure.factory.AwsKmsPasswordDecryptionModule;
import com.taldezo.iam.oauth2.infrastructure.factory.OAuth2ClientIdPatternUiTenantIdRuleModule;
import com.taldezo.iam.oauth2.infrastructure.factory.rest.session.OAuth2ExtendedSessionRepositoryModule;
import com.taldezo.iam.oauth2.infrastructure.factory.shared.OAuth2AuthorizationServerConfigModule;
import com.taldezo.iam.oauth2.infrastructure.factory.shared.OAuth2ScopeTranslatorModule;
import com.taldezo.iam.oauth2.infrastructure.factory.valueprovider.OAuth2AccessTokenValueProviderModule;
import com.taldezo.iam.oauth2.infrastructure.filter.OpenIDProviderUserAgentStateCleanupResponseFilter;
import com.taldezo.iam.saml2.infrastructure.factory.FlowFederationSessionRepositoryModule;
import com.taldezo.iam.saml2.infrastructure.factory.Saml2ConfigModule;
import com.taldezo.iam.saml2.infrastructure.factory.Saml2FlowFederationSessionTerminationServiceModule;
import com.taldezo.iam.saml2.infrastructure.factory.Saml2RequestAndResponseModule;
import com.taldezo.iam.saml2.infrastructure.factory.idp.Saml2SpEntityIdPatternUiTenantIdRuleModule;
import com.taldezo.iam.saml2.infrastructure.factory.sp.Saml2AttributeNameToTagMappingModule;
import com.taldezo.iam.saml2.infrastructure.factory.sp.Saml2FlowSpConfigServiceModule;
import com.taldezo.iam.saml2.infrastructure.factory.sp.Saml2UserIdentifyingStepModule;
import com.taldezo.iam.saml2.infrastructure.filter.Saml2BlockRestRequestsFilter;
import com.taldezo.iam.saml2.infrastructure.jersey.filter.Saml2RequestThreadContextFilter;
import com.taldezo.iam.ssi.infrastructure.factory.ProcivisCoreSsiServiceModule;
import com.taldezo.iam.ssi.infrastructure.factory.ProcivisDeskSsiServiceModule;
import com.taldezo.iam.ssi.infrastructure.factory.SsiAuthenticationStepModule;
import com.taldezo.iam.ssi.infrastructure.factory.SsiPasswordlessAuthenticationStepModule;
import com.taldezo.iam.ssi.infrastructure.factory.SsiPersistedIssuanceStepModule;
import com.taldezo.iam.ssi.infrastructure.factory.SsiSelfRegistrationIssuanceStepModule;
import com.taldezo.iam.ssi.infrastructure.factory.SsiVerificationStepModule;
import com.google.inject.Module;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Each attribute is an array of plain package-name strings grouped by role: dependency providers,
 * event subscribers, exception mappers and bean mappers. Because these are strings rather than
 * class references, the compiler does not check them. If one of these packages is renamed or
 * moved, this annotation keeps compiling but points at a package that no longer holds those
 * classes. The groups overlap in source packages; for example, flow.shared appears under factory,
 * exception and mapper, each listed in its own group.
 */
@RestApplicationConfiguration(
        dependencyProviders = {
                "com.taldezo.iam.authentication.infrastructure.factory",
                "com.taldezo.iam.base.infrastructure.factory",
                "com.taldezo.iam.common.infrastructure.factory",
                "com.taldezo.iam.fido.login.infrastructure.factory",
                "com.taldezo.iam.flow.shared.infrastructure.factory",
                "com.taldezo.iam.flow.ui.infrastructure.factory",
                "com.taldezo.iam.login.app.infrastructure.factory.oauth2.shared",
                "com.taldezo.iam.login.app.infrastructure.factory.pub",
                "com.taldezo.iam.login.app.infrastructure.factory.shared",
                "com.taldezo.iam.login.rest.infrastructure.factory.event",
                "com.taldezo.iam.login.rest.infrastructure.factory.shared",
                "com.taldezo.iam.oauth2.infrastructure.factory.flow"
        },
        domainEventSubscribers = {
                "com.taldezo.iam.authentication.application.service.event.subscriber",
                "com.taldezo.iam.login.application.service.event.subscriber"
        },
        exceptionMappers = {
                "com.taldezo.iam.common.infrastructure.exception",
                "com.taldezo.iam.flow.shared.infrastructure.exception",
                "com.taldezo.iam.login.rest.infrastructure.exception.shared"
        },
        beanMappers = {
                "com.taldezo.iam.authentication.infrastructure.mapper",
                "com.taldezo.iam.common.infrastructure.mapper",
                "com.taldezo.iam.flow.shared.infrastructure.mapper",
                "com.taldezo.iam.flow.ui.infrastructure.mapper"
        })
public final class MainAuthenticationExtension implements AuthenticationExtension {

    // The imported com.google.inject.Module has the same simple name as java.lang.Module. The
    // suppression silences the inspection that flags this shadowing, and the import means Module
    // in this signature is the Guice type.
    @SuppressWarnings("JavaLangClash")
    @Override
    public Collection<Class<? extends Module>> guiceModules() {
        // List.of returns an unmodifiable list and throws on null elements, so callers cannot add
        // modules to the returned collection. To register another module, import it and add its
        // class literal here. The entries are types, not instances, so the receiver decides how
        // and when each module is created. The list does not remove duplicates, so listing a
        // module twice yields two entries.
        return List.of(
                Airlock2FACooldownPredicateModule.class,
                Airlock2FADeleteDevicesStepModule.class,
                Airlock2FADeviceUsedForLoginPredicateModule.class,
                Airlock2FALoginDeviceUnlessLastDeviceIdProviderModule.class,
                AwsKmsModule.class,
                AwsKmsPasswordDecryptionModule.class,
                FlowFederationSessionRepositoryModule.class,
                OAuth2AccessTokenValueProviderModule.class,
                OAuth2AuthorizationServerConfigModule.class,
                OAuth2ClientIdPatternUiTenantIdRuleModule.class,
                OAuth2ScopeTranslatorModule.class,
                OAuth2ExtendedSessionRepositoryModule.class,
                ProcivisCoreSsiServiceModule.class,
                ProcivisDeskSsiServiceModule.class,
                RequestEnvironmentReportingDataModule.class,
                Saml2AttributeNameToTagMappingModule.class,
                Saml2ConfigModule.class,
                Saml2FlowFederationSessionTerminationServiceModule.class,
                Saml2FlowSpConfigServiceModule.class,
                Saml2IdentityPropagatorModule.class,
                Saml2RequestAndResponseModule.class,
                Saml2SpEntityIdPatternUiTenantIdRuleModule.class,
                Saml2SpSsoInitModule.class,
                Saml2UserIdentifyingStepModule.class,
                SsiAuthenticationStepModule.class,
                SsiPersistedIssuanceStepModule.class,
                SsiSelfRegistrationIssuanceStepModule.class,
                SsiPasswordlessAuthenticationStepModule.class,
                SsiVerificationStepModule.class

        );
    }

    // Returns every JAX-RS class this extension contributes: request and response filters together
    // with the resource classes. The result holds class literals only, so the same list can be
    // handed on for registration without creating any component here.
    public Collection<Class<?>> jaxRsComponents() {
        // Stream.concat keeps the order of its inputs, so all filters come before all resources in
        // the result. Stream.toList returns an unmodifiable list. Both helpers must return
        // Stream<Class<?>> for concat to accept them as one element type. Calling the helpers
        // here, rather than keeping streams in fields, matters because a stream can be consumed
        // only once. A stored stream would throw IllegalStateException the second time this method
        // ran.
        return Stream.concat(restFilters(), restResources()).toList();
    }

    // Collects the filter classes into a fresh stream on each call. That fresh stream lets
    // jaxRsComponents be invoked repeatedly without hitting a consumed stream.
    private static Stream<Class<?>> restFilters() {
        // JAX-RS orders filters by their priority, not by where they were registered. Moving an
        // entry within this list is therefore not a way to change when a filter runs. The list
        // mixes general, security, flow, OAuth2 and SAML2 filters from several modules. Adding a
        // filter here is enough for it to appear in jaxRsComponents ahead of every resource.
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
                OpenIDProviderUserAgentStateCleanupResponseFilter.class,
                Saml2RequestThreadContextFilter.class,
                SessionTerminationResponseFilter.class,
                SessionTimeoutResponseFilter.class,
                SystemAvailabilityFilter.class,
                TagRemovalFilter.class,
                UserPrincipalSaveFilter.class,
                UserSessionCleanupResponseFilter.class,
                Saml2BlockRestRequestsFilter.class
        );
    }

    // Collects the resource classes into a fresh stream on each call, for the same single-use
    // reason as restFilters. The declared Stream<Class<?>> return type lets Stream.of infer its
    // element type as Class<?> instead of a narrower common supertype. That matching element type
    // is what lets this stream be concatenated with the filter stream.
    private static Stream<Class<?>> restResources() {
        // Each class literal here becomes one resource entry in jaxRsComponents, placed after all
        // filters. Adding a new flow endpoint means importing its resource class and listing it.
        // The list is not deduplicated, so a repeated entry would appear twice in the returned
        // collection.
        return Stream.of(
                Airlock2FAActivationAuthenticationFlowResource.class,
                Airlock2FAAuthenticationFlowResource.class,
                Airlock2FARecoveryAuthenticationFlowResource.class,
                ApplicationAccessByAppIdFlowResource.class,
                ApplicationAccessByOAuth2AuthorizationResource.class,
                ApplicationAccessByURIFlowResource.class,
                ApplicationAccessDefaultApplicationResource.class,
                AuthenticationAcknowledgeMessageFlowResource.class,
                AuthenticationDynamicStepActivationResource.class,
                AuthenticationFlowResource.class,
                AuthenticationInteractiveGotoResource.class,
                AuthenticationInteractiveSelectionResource.class,
                AuthenticationTermsOfServiceFlowResource.class,
                AuthenticationUiConfigurationResource.class,
                CrontoActivationAuthenticationFlowResource.class,
                CrontoAuthenticationFlowResource.class,
                CrontoPushActivationAuthenticationFlowResource.class,
                CurrentAuthenticationFlowResource.class,
                DeviceTokenFlowResource.class,
                DeviceTokenRegistrationAuthFlowResource.class,
                EmailOtpAuthenticationFlowResource.class,
                EmailVerificationAuthFlowResource.class,
                FidoAuthenticationFlowResource.class,
                FidoRegistrationAuthenticationFlowResource.class,
                GenericOtpAuthenticationFlowResource.class,
                KerberosAuthenticationResource.class,
                LocationInterpretationResource.class,
                MatrixAuthenticationFlowResource.class,
                MigrationResource.class,
                MtanAuthenticationFlowResource.class,
                MtanRegistrationAuthResource.class,
                OAuth2ClientAuthenticationFlowResource.class,
                OAuth2ConsentFlowResource.class,
                OAuth2UiConfigurationResource.class,
                OathOtpActivationFlowResource.class,
                OathOtpAuthenticationFlowResource.class,
                OneShotAuthenticationResource.class,
                PasswordAuthenticationFlowResource.class,
                Saml2IdpAuthenticationFlowResource.class,
                Saml2SpAuthenticationFlowResource.class,
                SecretQuestionsProvisioningFlowResource.class,
                SsiAuthResource.class,
                UserDataEditAuthFlowResource.class,
                UserIdentificationFlowResource.class,
                UsernamePasswordAuthenticationFlowResource.class,
                VascoOtpAuthenticationFlowResource.class
        );
    }
}
