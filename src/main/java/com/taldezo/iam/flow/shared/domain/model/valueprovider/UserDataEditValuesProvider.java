/*
 * Builds a value map from the current user-data edit. Changed fields map to their new values, and
 * removed fields map to an empty string.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.UserDataEditValueMapProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.step.data.UserDataEditChangeDescription;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides values from {@link UserDataEditChangeDescription}
 */
@LogicForConfig(UserDataEditValueMapProviderConfig.class)
public class UserDataEditValuesProvider implements ValueMapProvider {

    private final Provider<UserDataEditChangeDescription> change;

    @Inject
    public UserDataEditValuesProvider(Provider<UserDataEditChangeDescription> change) {
        this.change = change;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        // Removals are added after the changes, so a name that appears in both ends up as "". For
        // example, changes {city=X} with removals [city, phone] give {city="", phone=""}. Each
        // call returns a fresh mutable map.
        final Map<String, Object> values = new HashMap<>(change.get().getChanges());
        change.get().getRemovals().forEach(name -> values.put(name, ""));
        return values;
    }
}
