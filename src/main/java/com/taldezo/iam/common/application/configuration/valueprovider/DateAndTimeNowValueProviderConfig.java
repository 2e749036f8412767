/*
 * Configuration with no properties: choosing it selects the current date and time, so every
 * instance is empty and interchangeable.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.DateAndTimeValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(displayName = "Current Date And Time Value Provider",
        description = "Provides the current date and time.")
@NoArgsConstructor
@Builder
public final class DateAndTimeNowValueProviderConfig implements DateAndTimeValueProviderConfig {
}
