/*
 * Keeps a user's accepted terms-of-service tags in one string property of the context data, adding
 * each new acceptance after a comma. storeAcceptedToS reads the current text, joins the tag string
 * from Storage to it and writes the result back. allAcceptedTags splits the text on commas and
 * strips each entry's timestamp suffix, so Storage.doesUserHaveToAcceptDisclaimer can look for the
 * configured tag.
 */
package com.taldezo.iam.common.application.configuration.termsofservice.storage;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.application.configuration.termsofservice.TermsOfServiceConfig;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataItemImpl;
import com.google.common.collect.Sets;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * A storage storing multiple accepted disclaimer tags in a single property (separated by comma).
 */
public class CommaSeparatedStorage extends Storage {

    public CommaSeparatedStorage(final TermsOfServiceConfig termsOfServiceConfig) {
        super(termsOfServiceConfig);
    }

    @Override
    public ContextData storeAcceptedToS(final ContextData contextData) {
        Objects.requireNonNull(contextData, "contextData null");

        // The existing value is cast to String, so a value of another type fails the cast. A
        // missing property becomes "".
        final String oldValue = (String) contextData.find(getTermsOfServiceConfig().getUserPropertyName())
                .map(ContextDataItem::getValue)
                .orElse("");

        // Blank parts are dropped, so the first acceptance stores only the new tag string. Stored
        // "tos1" plus new "tos2" gives "tos1,tos2". Accepting the same tag again appends another
        // entry.
        final String newValue = Stream.of(oldValue, getTagStringToStore())
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.joining(","));

        return contextData.withItem(new ContextDataItemImpl<>(getTermsOfServiceConfig().getUserPropertyName(), newValue));
    }

    @Override
    protected Set<String> allAcceptedTags(final Object storedValue) {
        // Splitting on a char skips empty tokens. With separator "@", "tos1@stamp,,tos2" yields
        // "tos1@stamp" and "tos2", which parse to "tos1" and "tos2".
        final String[] storedStrings = StringUtils.split(storedValue.toString(), ',');

        // A set, so a tag accepted several times counts once.
        final Set<String> tags = Sets.newHashSet();
        for (final String storedString : storedStrings) {
            tags.add(parseTagFromStoredString(storedString));
        }

        return tags;
    }
}
