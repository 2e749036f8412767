/*
 * Returns the first usable string from an ordered list of string providers, so later providers act
 * as fallbacks for earlier ones. Each call reads the empty-string flag once, then asks the
 * providers in list order. A null result moves on to the next provider, and so does an empty
 * result when the flag is on. A provider that throws is logged as a warning and skipped, so one
 * failure does not fail the lookup. When no provider yields a value, the result is null.
 */
package com.taldezo.iam.common.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.valueprovider.FallbackStringValueProviderConfig;
import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.List;

@Builder
@LogicForConfig(FallbackStringValueProviderConfig.class)
public final class FallbackStringValueProvider implements ValueProvider<String> {

    private static final ELogger LOG = ELoggerFactory.getLogger(FallbackStringValueProvider.class);

    /**
     * Resolved on each getValue call, so the list and its order come from the injection provider
     * at call time rather than at construction.
     */
    private final Provider<List<ValueProvider<String>>> stringValueProviders;

    private final Provider<TreatEmptyStringAsNull> treatEmptyStringAsNullProvider;

    @Inject
    public FallbackStringValueProvider(
            Provider<List<ValueProvider<String>>> stringValueProviders,
            Provider<TreatEmptyStringAsNull> treatEmptyStringAsNullProvider
    ) {
        this.stringValueProviders = stringValueProviders;
        this.treatEmptyStringAsNullProvider = treatEmptyStringAsNullProvider;
    }

    @Override
    @Nullable
    public String getValue() {

        boolean treatEmptyStringAsNull = treatEmptyStringAsNullProvider.get().value();

        for (ValueProvider<String> stringValueProvider : stringValueProviders.get()) {
            try {
                String providerValue = stringValueProvider.getValue();

                if (providerValue == null) {
                    continue;
                }

                // Example: with the flag on and providers returning null, "" and "x", the first
                // two are skipped and "x" is returned; with the flag off, "" is returned.
                if (treatEmptyStringAsNull && providerValue.isEmpty()) {
                    continue;
                }

                return providerValue;
            } catch (Exception e) {
                LOG.warn(
                        EDefaultLogType.GENERIC_LOG_TYPE,
                        "a fallback value provider encountered an error - the value provider is ignored: " + e.getMessage()
                );
            }
        }

        return null;
    }
}
