/*
 * Builds tags from configurations. Each config is resolved to its logic object through
 * PluginConfigToLogic, and that object is copied with an issuance time set. initTags stamps every
 * tag from one call with the same instant and collects them into a set.
 */
package com.taldezo.iam.flow.infrastructure;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.application.configuration.tag.TagFactory;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.domain.model.tag.TagImpl;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class TagFactoryImpl implements TagFactory {

    private final PluginConfigToLogic toLogic;

    @Inject
    public TagFactoryImpl(PluginConfigToLogic toLogic) {
        this.toLogic = toLogic;
    }

    public Tag initTag(TagConfig config, Instant issuedAt) {
        // The plugin logic for a tag config must be a TagImpl; any other type fails with
        // ClassCastException.
        var tag = (TagImpl) toLogic.getLogic(config);
        return tag.toBuilder()
                .issuedAt(issuedAt)
                .build();
    }

    @Override
    public Set<Tag> initTags(List<TagConfig> configs) {
        // Taken once, so all tags from one call share an issuedAt. Tags that are equal by equals()
        // collapse into one set element.
        Instant now = Instant.now();
        return configs.stream()
                .map(c -> initTag(c, now))
                .collect(Collectors.toSet());
    }
}
