/*
 * Merges the maps from every injected ValueMapProvider into one custom-data map for a domain
 * event. Providers run in list order, and a later provider's key overwrites an earlier one's. A
 * provider that throws contributes nothing instead of stopping the others.
 */
package com.taldezo.iam.login.app.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.common.infrastructure.event.CustomEventDataProvider;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects custom event data from all configured value map providers.
 */
public final class LoginappCustomEventDataProvider implements CustomEventDataProvider {

    private static final ELogger LOG = ELoggerFactory.getLogger(LoginappCustomEventDataProvider.class);

    private final Provider<List<ValueMapProvider>> valueMapProviders;

    @Inject
    public LoginappCustomEventDataProvider(final Provider<List<ValueMapProvider>> aValueMapProviders) {
        valueMapProviders = aValueMapProviders;
    }

    @Override
    public Map<String, Object> provideCustomData(final DomainEvent aDomainEvent) {
        final Map<String, Object> resultMap = new HashMap<>();

        // The event itself is not passed to the providers, and the provider list is fetched anew
        // on each call.
        valueMapProviders.get().forEach(provider -> resultMap.putAll(provideSafely(provider)));
        return resultMap;
    }

    private static Map<String, Object> provideSafely(final ValueMapProvider aProvider) {
        try {
            // Any Exception is caught, including runtime ones, and the provider's class name and
            // message are logged as a configuration error.
            return aProvider.provideValueMap();
        } catch (Exception e) {
            final String message = String.format("Value Map Provider of type %s failed with message \"%s\", returning empty map.",
                    aProvider.getClass().getSimpleName(), e.getMessage());
            LOG.warn(LogTypes.CONFIGURATION_ERROR, message);
            // Returning an empty map lets putAll proceed, so the remaining providers still
            // contribute.
            return Collections.emptyMap();
        }
    }
}
