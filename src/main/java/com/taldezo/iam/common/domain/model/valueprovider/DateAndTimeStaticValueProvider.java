/*
 * Parses a configured date-and-time string with a configured FastDateFormat on each call and
 * returns the Date. When the string does not match exactly it throws a ViolationException naming
 * the value and the pattern.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.DateAndTimeStaticValueProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.text.ParsePosition;
import java.util.Date;

import org.apache.commons.lang3.time.FastDateFormat;

@LogicForConfig(DateAndTimeStaticValueProviderConfig.class)
public final class DateAndTimeStaticValueProvider implements ValueProvider<Date> {

    private final Provider<DateAndTimeStaticValueProviderConfig> config;

    @Inject
    DateAndTimeStaticValueProvider(Provider<DateAndTimeStaticValueProviderConfig> config) {
        this.config = config;
    }

    @Override
    public Date getValue() {
        final String dateAndTimeString = config.get().getValue();
        // Starts at index 0; after parsing it holds the stop index, or an error index on failure,
        // which the check below inspects.
        final ParsePosition position = new ParsePosition(0);
        final FastDateFormat format = config.get().getFormat();
        final Date dateAndTimeValue = format.parse(dateAndTimeString, position);
        // reject both unparseable input and trailing characters after the parsed part
        if (position.getErrorIndex() >= 0
            || position.getIndex() < dateAndTimeString.length()) {
            throw new ViolationException(
                "The configured date and time \"" + config.get().getValue()
                + "\" does not match the pattern \""
                + config.get().getFormat().getPattern() + "\".");
        }
        // Reached only when the whole string was consumed, so pattern yyyy-MM-dd given a value
        // with an added time part is rejected rather than silently truncated.
        return dateAndTimeValue;
    }
}
