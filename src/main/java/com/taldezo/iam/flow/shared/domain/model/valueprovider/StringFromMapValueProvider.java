/*
 * Returns one entry of the combined value maps, found through the inherited lookup, as a string.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.model.valueprovider.EntryFromMapValueProviderSettings;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.StringFromMapValueProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Objects;

@LogicForConfig(StringFromMapValueProviderConfig.class)
public class StringFromMapValueProvider extends EntryFromMapValueProvider implements ValueProvider<String> {

    @Inject
    protected StringFromMapValueProvider(Provider<ValueMapProviderList> valueMapProviderList,
            Provider<EntryFromMapValueProviderSettings> settings) {
        super(valueMapProviderList, settings);
    }

    @Override
    public String getValue() {
        // A missing entry stays null instead of becoming "null"; any other value is converted with
        // toString, so Integer 7 becomes "7".
        return Objects.toString(getValueMapEntry(), null);
    }
}
