/*
 * Declares what the protected admin REST application is built from. The annotation names the
 * packages to scan for dependency providers, bean mappers and exception mappers. guiceModules adds
 * one Guice module class. jaxRsComponents hands over sixteen filter classes followed by sixty-two
 * resource classes as one list. Both lists are built fresh on each call and hold classes, not
 * instances, so adding or dropping an endpoint or filter for this application means editing the
 * matching stream below.
 */
package com.taldezo.iam.admin.infrastructure.prot;

import com.taldezo.iam.admin.api.infrastructure.AdminProtectedExtension;
import com.taldezo.iam.admin.infrastructure.filter.prot.AdminappSessionAuthenticationFilter;
import com.taldezo.iam.admin.infrastructure.resource.auth.AdminappAuthenticationResource;
import com.taldezo.iam.admin.infrastructure.resource.auth.AdminappSettingsResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.AdminPasswordAdminResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.AdminappResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.LicenseResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.LogResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.MaintenanceMessageResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.MaintenanceMessagesResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.SmsResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.SystemResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.UserManagementExtensionResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.administrator.AdministratorContextDataResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.administrator.AdministratorLockResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.administrator.AdministratorPasswordResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.administrator.AdministratorResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.administrator.AdministratorRolesResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.analytics.AnalyticsDataResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.techclient.ApiKeyLockResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.techclient.ApiKeyResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.techclient.PlanUsageResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.techclient.PlanUsagesResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.techclient.SubscriptionResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.techclient.SubscriptionsResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.techclient.TechClientLockResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.techclient.TechClientResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.techclient.TechClientsResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.token.Airlock2FAHardwareTokenResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.token.VascoLicenseResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.token.VascoOtpDeviceResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserAccountLinkResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserContextDataResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserLockResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserLogsResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserOAuth2Resource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserRememberMeResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserRolesResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserStatisticsResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserTemporaryLockResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserValidityEnabledResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserValidityFromResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserValidityResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UserValidityUntilResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.UsersResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.bulkchanges.token.UserBulkTokenMigrationResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.consent.UserOAuth2ConsentResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.consent.UserOAuth2ConsentsResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.GenericTokenResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserAirlock2FADeviceResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserAirlock2FAHardwareTokenAssignmentResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserAuthenticationMethodResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserCertificateResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserCrontoTokenResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserFidoCredentialResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserHotpTokenResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserMatrixTokenResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserMtanTokenResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserPasswordResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserSecretQuestionsResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserTotpTokenResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserVascoOtpAssignmentResource;
import com.taldezo.iam.admin.infrastructure.resource.prot.user.tokens.UserVascoOtpDeviceResource;
import com.taldezo.iam.common.api.application.configuration.RestApplicationConfiguration;
import com.taldezo.iam.common.infrastructure.filter.auth.RequestAuthenticationFilter;
import com.taldezo.iam.common.infrastructure.filter.auth.RequestAuthorizationFilter;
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
 * The package names are plain strings, so the compiler does not check them against real packages,
 * and a rename or move has to be mirrored here by hand. Admin-specific packages sit alongside the
 * shared common ones. The dependency providers also draw on the admin app and base factory
 * packages.
 */
@RestApplicationConfiguration(
    dependencyProviders = {
        "com.taldezo.iam.admin.app.infrastructure.factory.prot",
        "com.taldezo.iam.admin.app.infrastructure.factory.shared",
        "com.taldezo.iam.admin.infrastructure.factory.prot",
        "com.taldezo.iam.admin.infrastructure.factory.shared",
        "com.taldezo.iam.base.infrastructure.factory",
        "com.taldezo.iam.common.infrastructure.factory"
    },
    beanMappers = {
        "com.taldezo.iam.admin.infrastructure.mapper.prot",
        "com.taldezo.iam.common.infrastructure.mapper"
    },
    exceptionMappers = {
        "com.taldezo.iam.admin.infrastructure.exception.prot",
        "com.taldezo.iam.common.infrastructure.exception"
    }
)
public final class MainAdminProtectedExtension implements AdminProtectedExtension {

  // Contributes Guice module classes for this application, not module objects.
  @Override
  public Collection<Class<? extends com.google.inject.Module>> guiceModules() {
    // List.of returns an unmodifiable list, so a caller that tries to append its own module gets
    // UnsupportedOperationException. RequestEnvironmentReportingDataModule is the only module
    // contributed here.
    return List.of(RequestEnvironmentReportingDataModule.class);
  }

  // Every call rebuilds both streams and returns a new list of 78 classes, with the 16 filters
  // first and then the 62 resources. The list itself carries no marker of which entry is a filter
  // and which is a resource.
  @Override
  public Collection<Class<?>> jaxRsComponents() {
    // Streams are single-use, which is why restFilters and restResources are methods that build a
    // new stream each time rather than stored fields: a stored stream would throw
    // IllegalStateException on the second call. Stream.toList returns an unmodifiable list and
    // keeps duplicates, so a class listed in both helpers, or twice in one, would appear twice in
    // the result.
    return Stream.concat(restFilters(), restResources()).toList();
  }

  // Only AdminappSessionAuthenticationFilter comes from the admin module's own filter package. The
  // other fifteen come from the common filter packages, split between general and security.
  private static Stream<Class<?>> restFilters() {
    // An unlisted filter class is not part of what jaxRsComponents returns, whatever annotations
    // it carries. Adding a filter to this application therefore means adding it here as well as
    // importing it.
    return Stream.of(
        AdminappSessionAuthenticationFilter.class,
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
        RequestAuthenticationFilter.class,
        RequestAuthorizationFilter.class,
        SessionTerminationResponseFilter.class,
        SessionTimeoutResponseFilter.class,
        SystemAvailabilityFilter.class
    );
  }

  // Two of these classes, AdminappAuthenticationResource and AdminappSettingsResource, come from
  // the auth resource package. The rest come from the protected resource packages, grouped under
  // administrators, analytics, technical clients, tokens and users.
  private static Stream<Class<?>> restResources() {
    // Stream.of and toList keep entries in the listed order and keep repeats. A class added here
    // that is already present therefore ends up twice in the component list, so check for an
    // existing entry before adding one.
    return Stream.of(
      AdminPasswordAdminResource.class,
      AdminappAuthenticationResource.class,
      AdminappResource.class,
      AdminappSettingsResource.class,
      AdministratorContextDataResource.class,
      AdministratorLockResource.class,
      AdministratorPasswordResource.class,
      AdministratorResource.class,
      AdministratorRolesResource.class,
      Airlock2FAHardwareTokenResource.class,
      ApiKeyLockResource.class,
      ApiKeyResource.class,
      GenericTokenResource.class,
      LicenseResource.class,
      LogResource.class,
      MaintenanceMessageResource.class,
      MaintenanceMessagesResource.class,
      PlanUsageResource.class,
      PlanUsagesResource.class,
      SmsResource.class,
      SubscriptionResource.class,
      SubscriptionsResource.class,
      SystemResource.class,
      TechClientLockResource.class,
      TechClientResource.class,
      TechClientsResource.class,
      AnalyticsDataResource.class,
      UserAccountLinkResource.class,
      UserAirlock2FADeviceResource.class,
      UserAirlock2FAHardwareTokenAssignmentResource.class,
      UserAuthenticationMethodResource.class,
      UserBulkTokenMigrationResource.class,
      UserCertificateResource.class,
      UserContextDataResource.class,
      UserCrontoTokenResource.class,
      UserFidoCredentialResource.class,
      UserHotpTokenResource.class,
      UserLockResource.class,
      UserLogsResource.class,
      UserManagementExtensionResource.class,
      UserMatrixTokenResource.class,
      UserMtanTokenResource.class,
      UserOAuth2ConsentResource.class,
      UserOAuth2ConsentsResource.class,
      UserOAuth2Resource.class,
      UserPasswordResource.class,
      UserRememberMeResource.class,
      UserResource.class,
      UserRolesResource.class,
      UserSecretQuestionsResource.class,
      UserStatisticsResource.class,
      UserTemporaryLockResource.class,
      UserTotpTokenResource.class,
      UserValidityEnabledResource.class,
      UserValidityFromResource.class,
      UserValidityResource.class,
      UserValidityUntilResource.class,
      UserVascoOtpAssignmentResource.class,
      UserVascoOtpDeviceResource.class,
      UsersResource.class,
      VascoLicenseResource.class,
      VascoOtpDeviceResource.class
    );
  }
}
