/*
 * Tag configuration exposing a name and an optional timeout, plus a helper that collects names.
 */
package com.taldezo.iam.flow.api.application.configuration.tag;

import com.taldezo.iam.flow.api.domain.model.tag.TagName;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public interface TagConfig {

    TagName name();


    Optional<TagTimeoutConfig> getTimeout();

    /**
     * Duplicate names collapse into one set entry, and an empty collection gives an empty set.
     */
    static Set<TagName> tagNamesFromConfigs(Collection<TagConfig> configs){
        return configs.stream().map(TagConfig::name).collect(Collectors.toSet());
    }
}
