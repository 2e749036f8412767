/*
 * Stores the accepted tag string as the single value of its own property by merging it into the
 * user's context data. When reading, it treats the stored value as one entry and strips any
 * timestamp suffix to get the one accepted tag.
 */
package com.taldezo.iam.common.application.configuration.termsofservice.storage;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataItemImpl;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * A storage storing the accepted disclaimer tag in a private property.
 */
public class PrivateStorage extends Storage {

    public PrivateStorage(final TermsOfServiceConfig termsOfServiceConfig) {
        super(termsOfServiceConfig);
    }

    @Override
    public ContextData storeAcceptedToS(final ContextData contextData) {
        Objects.requireNonNull(contextData, "contextData null");

        // The value is the tag alone, or the tag, the separator and the formatted current time,
        // depending on whether a timestamp format is configured.
        return contextData.mergeWith(new ContextDataImpl(Collections.singleton(new ContextDataItemImpl<>(
                getTermsOfServiceConfig().getUserPropertyName(), getTagStringToStore()))));
    }

    @Override
    protected Set<String> allAcceptedTags(final Object storedValue) {
        // Commas are not split here. With separator "@", "tos1@stamp" gives "tos1".
        return Set.of(parseTagFromStoredString(storedValue.toString()));
    }

}
