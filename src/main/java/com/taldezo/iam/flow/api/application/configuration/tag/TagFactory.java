package com.taldezo.iam.flow.api.application.configuration.tag;

import com.taldezo.iam.flow.api.domain.model.tag.Tag;

import java.time.Instant;
import java.util.List;
import java.util.Set;

/**
 * A factory to create a Tag instance from a TagConfig.
 */
public interface TagFactory {
    /**
     * The creation instant is supplied by the caller rather than chosen here.
     */
    Tag initTag(TagConfig tagConfig, Instant created);

    Set<Tag> initTags(List<TagConfig> tagConfigs);
}
