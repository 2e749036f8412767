/*
 * Turns one entry of the combined value maps into an Integer, using the entry lookup and key
 * inherited from EntryFromMapValueProvider. A null entry gives null, an Integer is returned
 * unchanged and a String is parsed as a decimal number. Any other type fails with
 * FailureException.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.IntegerFromMapValueProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(IntegerFromMapValueProviderConfig.class)
public class IntegerFromMapValueProvider extends EntryFromMapValueProvider implements ValueProvider<Integer> {

    private static final ELogger LOG = ELoggerFactory.getLogger(IntegerFromMapValueProvider.class);

    @Inject
    protected IntegerFromMapValueProvider(Provider<ValueMapProviderList> valueMapProviderList,
            Provider<EntryFromMapValueProviderSettings> settings) {
        super(valueMapProviderList, settings);
    }

    @Override
    public Integer getValue() {
        final Object obj = getValueMapEntry();
        // The explicit null case keeps the pattern switch from throwing on a missing entry; for
        // example 42L as a Long reaches the default branch and fails, while "42" yields 42.
        return switch (obj) {
            case null -> null;
            case Integer integer -> integer;
            case String s -> parseInteger(s);
            default -> throw new FailureException("Cannot convert value with key '" + getEntryKey()
                    + "' to a valid integer. Actual type: " + obj.getClass().getSimpleName());
        };
    }

    /**
     * Integer.parseInt does not trim, so " 42" or "4.2" fails. The raw value is logged only at
     * debug level and left out of the thrown message.
     */
    private Integer parseInteger(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            LOG.debug("Failed to convert string with key '" + getEntryKey() + "' to a valid integer. Provided value: "
                    + "\"" + s + "\", Cause: " + e.getMessage());
            throw new FailureException("String with key '" + getEntryKey() + "' is not a valid integer.");
        }

    }
}
