/*
 * Describes a date-and-time value built from two nested providers, a base date and time and an
 * integer offset, plus the unit the offset counts in. The base provider has the same interface
 * type as this class, so offsets can be nested, for example one day after a value that is itself
 * one month after another. The enum supplies the label shown for each unit.
 */
package com.taldezo.iam.common.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.DateAndTimeValueProviderConfig;
import com.taldezo.iam.common.api.application.configuration.valueprovider.IntegerValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(description = "Defines a date and time value obtained by offsetting a date and time value by a fixed amount.")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public final class DateAndTimeWithOffsetValueProviderConfig implements DateAndTimeValueProviderConfig {
    private static final String DATE_AND_TIME_PROVIDER_DISPLAY_NAME = "Date And Time Provider";
    public static final String OFFSET_DISPLAY_NAME = "Offset";

    @PluginProperty(displayName = DATE_AND_TIME_PROVIDER_DISPLAY_NAME, optional = false,
            description = "The date and time value to which an amount is added.")
    @Getter
    private DateAndTimeValueProviderConfig dateAndTimeProvider;

    /**
     * Comes from an integer value provider rather than a literal, so any configured integer source
     * can supply the amount.
     */
    @PluginProperty(displayName = OFFSET_DISPLAY_NAME, optional = false,
            description = "<p>The amount to offset " + DATE_AND_TIME_PROVIDER_DISPLAY_NAME + " by.</p>"
                    + "<p>A positive offset will result in a later date and time than " +
                    DATE_AND_TIME_PROVIDER_DISPLAY_NAME + ", while a negative offset will result in "
                    + "an earlier date and time.</p>")
    @Getter
    private IntegerValueProviderConfig offsetProvider;

    /**
     * Required. An offset of -3 with DAYS describes three days before the base value, and 90 with
     * MINUTES describes an hour and a half after it.
     */
    @EnumProperty(description = "The unit of " + OFFSET_DISPLAY_NAME + ".", optional = false)
    @Getter
    private DateAndTimeUnit unit;

    /**
     * The units range from years down to milliseconds; each constant passes its label to the
     * Lombok-generated constructor.
     */
    @AllArgsConstructor
    public enum DateAndTimeUnit implements EnumPropertyTranslator {
        YEARS("Years"),
        MONTHS("Months"),
        DAYS("Days"),
        HOURS("Hours"),
        MINUTES("Minutes"),
        SECONDS("Seconds"),
        MILLISECONDS("Milliseconds");

        /**
         * Label returned by getDisplayValue, fixed per constant when the enum is initialised.
         */
        private final String displayName;

        @Override
        public String getDisplayValue() {
            return this.displayName;
        }
    }
}
