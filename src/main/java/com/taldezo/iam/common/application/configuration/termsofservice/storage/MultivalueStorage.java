/*
 * Keeps a user's accepted tags as a list of strings under one property, adding one entry per
 * acceptance. storeAcceptedToS turns whatever is stored (a list, a single value or nothing) into a
 * list, appends the current tag string and merges the list back into the context data.
 * allAcceptedTags reads either a list or a single value and strips each entry's timestamp suffix,
 * so Storage can check for the configured tag.
 */
package com.taldezo.iam.common.application.configuration.termsofservice.storage;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataItemImpl;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A storage storing multiple accepted disclaimer tags using a multivalue property.
 */
public class MultivalueStorage extends Storage {

    public MultivalueStorage(final TermsOfServiceConfig termsOfServiceConfig) {
        super(termsOfServiceConfig);
    }

    @Override
    public ContextData storeAcceptedToS(final ContextData contextData) {
        Objects.requireNonNull(contextData, "contextData null");

        // A missing property gives null, which leads to a new empty list below.
        final Object contextValue = contextData.find(getTermsOfServiceConfig().getUserPropertyName())
                .map(ContextDataItem::getValue)
                .orElse(null);

        final List<String> tagList;
        if (contextValue instanceof List) {
            // The stored list is extended rather than replaced, so earlier acceptances stay in it.
            tagList = (List<String>) contextValue;
        } else {
            tagList = new ArrayList<>();
            if (contextValue != null) {
                // A single stored value becomes the first entry and is kept alongside the new one.
                // Stored "tos1" plus new "tos2" gives ["tos1", "tos2"].
                tagList.add(contextValue.toString());
            }
        }
        tagList.add(getTagStringToStore());

        // The whole list is merged back under the configured property name as one item.
        return contextData.mergeWith(new ContextDataImpl(Collections.singleton(new ContextDataItemImpl<List<String>>(
                getTermsOfServiceConfig().getUserPropertyName(), tagList))));
    }

    @Override
    protected Set<String> allAcceptedTags(final Object storedValue) {
        if (storedValue instanceof List) {
            final List<String> acceptedTagStrings = (List<String>) storedValue;
            final Set<String> tags = Sets.newHashSet();
            for (final String acceptedTagString : acceptedTagStrings) {
                // Each entry is trimmed and cut at the timestamp separator. Duplicates collapse in
                // the set.
                tags.add(parseTagFromStoredString(acceptedTagString.trim()));
            }
            return tags;
        } else {
            // A value that is not a list counts as exactly one tag and is not split on commas.
            return Set.of(parseTagFromStoredString(storedValue.toString()));
        }
    }

}
