/*
 * Assembles the Adminapp authentication application from a fixed list of shared Guice modules, a
 * set of JAX-RS request and response filters, and the authentication and settings resources. The
 * annotation names the packages that supply bean mappers, exception mappers and dependency
 * providers, which complement the explicit class lists here. jaxRsComponents joins the filters and
 * the resources into one list, with the filters first. guiceModules returns its modules as a
 * single fixed list.
 */
package com.taldezo.iam.admin.infrastructure.auth;

import com.taldezo.iam.admin.api.infrastructure.AdminAuthenticationExtension;
import com.taldezo.iam.admin.infrastructure.resource.auth.AdminappAuthenticationResource;
import com.taldezo.iam.admin.infrastructure.resource.auth.AdminappSettingsResource;
import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.event.NoConfiguredEventSubscribersModule;
import com.taldezo.iam.common.infrastructure.factory.Aes128GcmStateEncryptionModule;
import com.taldezo.iam.common.infrastructure.factory.AirlockControlCookieServiceModule;
import com.taldezo.iam.common.infrastructure.factory.CommonLoggingModule;
import com.taldezo.iam.common.infrastructure.factory.CommonRestInfrastructureModule;
import com.taldezo.iam.common.infrastructure.factory.ExpertModeRedisStateRepositoryModule;
import com.taldezo.iam.common.infrastructure.factory.HttpRequestInformationModule;
import com.taldezo.iam.common.infrastructure.factory.LocaleModule;
import com.taldezo.iam.common.infrastructure.factory.MigratingStateEncryptionModule;
import com.taldezo.iam.common.infrastructure.factory.PluginConfigToLogicModule;
import com.taldezo.iam.common.infrastructure.factory.RedisStateRepositoryModule;
import com.taldezo.iam.common.infrastructure.filter.general.CharsetResponseFilter;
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

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Configures Adminapp authentication components.
 */
@RestApplicationConfiguration(
    beanMappers = {
        "com.taldezo.iam.admin.infrastructure.mapper.auth",
        "com.taldezo.iam.common.infrastructure.mapper"
    },
    exceptionMappers = "com.taldezo.iam.common.infrastructure.exception",
    dependencyProviders = {
        // Adminapp-specific and base library providers.
        "com.taldezo.iam.admin.app.infrastructure.factory.auth",
        "com.taldezo.iam.admin.app.infrastructure.factory.shared",
        "com.taldezo.iam.admin.infrastructure.factory.auth",
        "com.taldezo.iam.admin.infrastructure.factory.shared",
        "com.taldezo.iam.base.infrastructure.factory"
    }
)
public final class MainAdminAuthenticationExtension implements AdminAuthenticationExtension {
    // Aes128GcmStateEncryptionModule and MigratingStateEncryptionModule are listed together, and
    // so are RedisStateRepositoryModule and ExpertModeRedisStateRepositoryModule. A binding added
    // to one module must not repeat a binding of another, because Guice rejects duplicate bindings
    // when the injector is created.
    @Override
    public Collection<Class<? extends com.google.inject.Module>> guiceModules() {
        // The entries are kept in alphabetical order, and List.of returns an unmodifiable list, so
        // callers cannot add modules to it.
        return List.of(
            Aes128GcmStateEncryptionModule.class,
            AirlockControlCookieServiceModule.class,
            CommonLoggingModule.class,
            CommonRestInfrastructureModule.class,
            ExpertModeRedisStateRepositoryModule.class,
            HttpRequestInformationModule.class,
            LocaleModule.class,
            MigratingStateEncryptionModule.class,
            NoConfiguredEventSubscribersModule.class,
            PluginConfigToLogicModule.class,
            RedisStateRepositoryModule.class,
            RequestEnvironmentReportingDataModule.class
        );
    }

    // Filters come before resources in the combined list. Stream.toList returns an unmodifiable
    // list, so callers cannot change this result either.
    @Override
    public Collection<Class<?>> jaxRsComponents() {
        return Stream
            .concat(restFilters(), restResources())
            .toList();
    }

    // These filters cover CORS and CSRF protection, caching, charset and media type handling,
    // logging context, session termination and timeout, and availability and configuration checks.
    // The JAX-RS runtime decides the order in which filters run, for example through priorities on
    // the filter classes, so the order of this listing does not set it.
    private static Stream<Class<?>> restFilters() {
        return Stream.of(
            CharsetResponseFilter.class,
            ConfigurationLicensedFilter.class,
            ConfigurationPresentFilter.class,
            CorsFilter.class,
            CsrfProtectionFilter.class,
            EnterExitFilter.class,
            LegacyInjectorInitFilter.class,
            LogContextFilter.class,
            MediaTypeNormalizationFilter.class,
            NoCacheFilter.class,
            SessionTerminationResponseFilter.class,
            SessionTimeoutResponseFilter.class,
            SystemAvailabilityFilter.class
        );
    }

    // AdminappAuthenticationResource and AdminappSettingsResource are the two resource classes
    // that serve this application's endpoints. A new endpoint class must be added here to be
    // registered.
    private static Stream<Class<?>> restResources() {
        return Stream.of(
            AdminappAuthenticationResource.class,
            AdminappSettingsResource.class
        );
    }
}
