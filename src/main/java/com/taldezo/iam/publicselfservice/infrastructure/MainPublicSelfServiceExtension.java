/*
 * Declares what the public self-service REST application adds on top of the shared IAM platform.
 * The annotation names, as package strings, where dependency providers, domain event subscribers,
 * exception mappers and bean mappers live. The two interface methods hand over explicit class
 * lists: guiceModules returns extra Guice module classes, and jaxRsComponents joins the filter
 * classes with the resource classes into one list. Neither method keeps state, and each call
 * builds fresh lists from class literals. So adding a filter, resource or module means adding its
 * class to the matching list here and importing it above.
 */
package com.taldezo.iam.publicselfservice.infrastructure;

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
import com.taldezo.iam.flow.shared.infrastructure.filter.general.FlowSessionCleanupResponseFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.TagRemovalFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.UserPrincipalSaveFilter;
import com.taldezo.iam.flow.shared.infrastructure.filter.general.UserSessionCleanupResponseFilter;
import com.taldezo.iam.keymanagementservice.infrastructure.factory.AwsKmsModule;
import com.taldezo.iam.keymanagementservice.infrastructure.factory.AwsKmsPasswordDecryptionModule;
import com.taldezo.iam.oauth2.infrastructure.factory.OAuth2ClientIdPatternUiTenantIdRuleModule;
import com.taldezo.iam.oauth2.infrastructure.factory.valueprovider.OAuth2AccessTokenValueProviderModule;
import com.taldezo.iam.publicselfservice.api.infrastructure.PublicSelfServiceExtension;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServicMatrixApprovalResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceAcknowledgeMessageFlowResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceAirlock2FAApprovalResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceCrontoApprovalResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceDeviceTokenFlowResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceDynamicStepActivationResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceEmailOtpResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceFidoApprovalResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceFlowResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceInteractiveGotoResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceInteractiveSelectionResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceMtanApprovalResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceMtanOtpResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceOathOtpApprovalResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceSecretQuestionsResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceSetPasswordResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceSsiResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceUiConfigurationResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceUserIdentificationResource;
import com.taldezo.iam.publicselfservice.infrastructure.resource.PublicSelfServiceVascoOtpApprovalResource;
import com.taldezo.iam.saml2.infrastructure.factory.idp.Saml2SpEntityIdPatternUiTenantIdRuleModule;
import com.taldezo.iam.ssi.infrastructure.factory.ProcivisCoreSsiServiceModule;
import com.taldezo.iam.ssi.infrastructure.factory.ProcivisDeskSsiServiceModule;
import com.taldezo.iam.ssi.infrastructure.factory.SsiVerificationStepModule;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Main implementation of the application extension SPI for the self-service application.
 */
@RestApplicationConfiguration(domainEventSubscribers = "com.taldezo.iam.login.application.service.event.subscriber",
    dependencyProviders = {
        // common
        "com.taldezo.iam.base.infrastructure.factory",
        "com.taldezo.iam.common.infrastructure.factory",
        "com.taldezo.iam.fido.login.infrastructure.factory",
        "com.taldezo.iam.flow.shared.infrastructure.factory",
        "com.taldezo.iam.flow.ui.infrastructure.factory",
        "com.taldezo.iam.login.app.infrastructure.factory.pub",
        "com.taldezo.iam.login.app.infrastructure.factory.shared",
        "com.taldezo.iam.login.rest.infrastructure.factory.event",
        "com.taldezo.iam.login.rest.infrastructure.factory.shared",
        "com.taldezo.iam.oauth2.infrastructure.factory.flow",

        // public-self-service specific
        "com.taldezo.iam.publicselfservice.infrastructure.factory" },

    exceptionMappers = {
        "com.taldezo.iam.common.infrastructure.exception",
        "com.taldezo.iam.flow.shared.infrastructure.exception" },

    beanMappers = {
        "com.taldezo.iam.common.infrastructure.mapper",
        "com.taldezo.iam.flow.shared.infrastructure.mapper",
        "com.taldezo.iam.flow.ui.infrastructure.mapper",
        // public-self-service specific
        "com.taldezo.iam.publicselfservice.infrastructure.mapper" })
public final class MainPublicSelfServiceExtension implements PublicSelfServiceExtension {

    // Returns classes, not instances, so the code that reads this list decides when and how each
    // module is built.
    @Override
    public Collection<Class<? extends com.google.inject.Module>> guiceModules() {
        // List.of gives an unmodifiable list that rejects null entries, so a caller cannot add
        // modules to the returned collection and a new module has to be listed here; entries are
        // kept in alphabetical order by simple name.
        return List.of(
            Airlock2FACooldownPredicateModule.class,
            Airlock2FADeleteDevicesStepModule.class,
            AwsKmsModule.class,
            AwsKmsPasswordDecryptionModule.class,
            OAuth2AccessTokenValueProviderModule.class,
            OAuth2ClientIdPatternUiTenantIdRuleModule.class,
            ProcivisCoreSsiServiceModule.class,
            ProcivisDeskSsiServiceModule.class,
            RequestEnvironmentReportingDataModule.class,
            Saml2SpEntityIdPatternUiTenantIdRuleModule.class,
            SsiVerificationStepModule.class);
    }

    // Yields every JAX-RS provider and resource class this application registers: the filters from
    // restFilters followed by the resources from restResources, each in the order its helper lists
    // them.
    @Override
    public Collection<Class<?>> jaxRsComponents() {
        // Stream.concat keeps the order of both streams, so the result starts with the eighteen
        // filters and ends with the twenty resources, thirty-eight classes in all; toList produces
        // an unmodifiable list, so the caller cannot change the returned collection.
        return Stream.concat(
            restFilters(),
            restResources())
            .toList();
    }

    // Supplies the request and response filter classes as a stream; a new stream is built on each
    // call, which matters because a stream can be consumed only once and jaxRsComponents consumes
    // it once per call.
    private static Stream<Class<?>> restFilters() {
        // Entries are mostly alphabetical, but the combined delay and session filter sits after
        // the flow session cleanup filter; a position in this list only sets where the class lands
        // in the joined list.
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
            UserPrincipalSaveFilter.class,
            UserSessionCleanupResponseFilter.class);
    }

    // Supplies the resource classes that serve the self-service endpoints; like restFilters it
    // builds a fresh single-use stream on each call, and a resource left out here is absent from
    // the result of jaxRsComponents.
    private static Stream<Class<?>> restResources() {
        // Entries are mostly alphabetical, with the OATH one placed last; a class listed twice
        // would appear twice in the joined list, since neither Stream.of nor Stream.concat removes
        // duplicates.
        return Stream.of(
            PublicSelfServicMatrixApprovalResource.class,
            PublicSelfServiceAcknowledgeMessageFlowResource.class,
            PublicSelfServiceAirlock2FAApprovalResource.class,
            PublicSelfServiceCrontoApprovalResource.class,
            PublicSelfServiceDeviceTokenFlowResource.class,
            PublicSelfServiceDynamicStepActivationResource.class,
            PublicSelfServiceEmailOtpResource.class,
            PublicSelfServiceFidoApprovalResource.class,
            PublicSelfServiceFlowResource.class,
            PublicSelfServiceInteractiveGotoResource.class,
            PublicSelfServiceInteractiveSelectionResource.class,
            PublicSelfServiceMtanApprovalResource.class,
            PublicSelfServiceMtanOtpResource.class,
            PublicSelfServiceSecretQuestionsResource.class,
            PublicSelfServiceSetPasswordResource.class,
            PublicSelfServiceSsiResource.class,
            PublicSelfServiceUiConfigurationResource.class,
            PublicSelfServiceUserIdentificationResource.class,
            PublicSelfServiceVascoOtpApprovalResource.class,
            PublicSelfServiceOathOtpApprovalResource.class);
    }

}
