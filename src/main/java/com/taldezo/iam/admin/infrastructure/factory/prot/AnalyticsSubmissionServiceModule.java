/*
 * Supplies the analytics submission components in a private Guice module: a daily submission
 * condition, a reporting level derived from the license analytics config and a MapStruct mapper,
 * with only AnalyticsSubmissionService exposed.
 */
package com.taldezo.iam.admin.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.analytics.LicenseAnalyticsConfig;
import com.taldezo.iam.admin.application.service.analytics.AnalyticsReportingLevel;
import com.taldezo.iam.admin.application.service.analytics.AnalyticsSubmissionCondition;
import com.taldezo.iam.admin.application.service.analytics.DailyAnalyticsSubmissionCondition;
import com.taldezo.iam.admin.application.service.license.ConfigAnalyticsService;
import com.taldezo.iam.admin.infrastructure.mapper.analytics.AnalyticsMapper;
import com.taldezo.iam.admin.infrastructure.service.analytics.AnalyticsSubmissionService;
import com.taldezo.iam.admin.infrastructure.service.analytics.ConfigAnalyticsServiceImpl;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.util.Optional;

import org.mapstruct.factory.Mappers;

/**
 * Guice module containing Analytics submission service components
 */
public class AnalyticsSubmissionServiceModule extends PrivateModule {

    /**
     * The state repository and time provider are passed as Providers, so the condition can resolve
     * them when it is evaluated rather than when it is constructed.
     */
    @Provides
    AnalyticsSubmissionCondition provideUsageSubmissionCondition(Provider<StateRepository> stateRepository,
        Provider<TimeProvider> time) {
        return new DailyAnalyticsSubmissionCondition(stateRepository, time);
    }

    /**
     * An absent config, or analytics not permitted, gives DISABLED. When analytics is permitted,
     * usage analytics turned on gives LICENSE_AND_USAGE_DATA and turned off gives LICENSE_DATA.
     */
    @Provides
    AnalyticsReportingLevel provideAnalyticsReportingLevel(Optional<LicenseAnalyticsConfig> settings) {
        if (settings.isPresent() && settings.get().isAnalyticsPermitted()) {
            return settings.get().isEnableUsageAnalytics() ? AnalyticsReportingLevel.LICENSE_AND_USAGE_DATA
                    : AnalyticsReportingLevel.LICENSE_DATA;
        }
        return AnalyticsReportingLevel.DISABLED;
    }

    @Provides
    AnalyticsMapper provideAnalyticsMapper() {
        // Returns the MapStruct-generated implementation of the mapper interface.
        return Mappers.getMapper(AnalyticsMapper.class);
    }

    @Override
    protected void configure() {
        // The config analytics service binding stays private; only the submission service leaves
        // the module.
        bind(ConfigAnalyticsService.class).to(ConfigAnalyticsServiceImpl.class);
        bind(AnalyticsSubmissionService.class);
        expose(AnalyticsSubmissionService.class);
    }
}
