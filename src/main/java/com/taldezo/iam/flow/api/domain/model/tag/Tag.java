/*
 * Defines a named tag with an issue time, expiry and timeout start. The static helpers collect the
 * distinct names of a tag collection and test whether a name occurs among them.
 */
package com.taldezo.iam.flow.api.domain.model.tag;

import java.time.Instant;
import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

public interface Tag {
    boolean isExpired();
    Instant getIssuedAt();
    TagName name();
    void startTagTimeout();

    static boolean containsTagName(Collection<Tag> tags, TagName tagName) {
        return tagNamesOf(tags).contains(tagName);
    }

    static Set<TagName> tagNamesOf(Collection<Tag> tags) {
        return tags.stream().map(Tag::name).collect(Collectors.toSet());
    }
}
