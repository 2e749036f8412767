/*
 * Converts the tag state of a flow session to MapifiedValues and back. The initial, removed and
 * used-initial tags are stored only as lists of names, while added tags are stored whole through
 * TagMapifier. demapify rebuilds a FlowSessionTags from those lists through its constructor and
 * mutators rather than by setting its state directly.
 */
package com.taldezo.iam.flow.shared.infrastructure.session;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapificationUtils;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.domain.model.tag.FlowSessionTags;
import com.taldezo.iam.flow.shared.domain.model.session.FlowSessionTagsMapifier;
import com.taldezo.iam.flow.shared.domain.service.tag.TagMapifier;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Mapifies the state of the {@link FlowSessionTags} of a flow session.
 */
public class FlowSessionTagsMapifierImpl implements FlowSessionTagsMapifier {

  private static final String INITIAL_TAG_NAMES = "initialTagNames";
  private static final String TAGS_TO_ADD = "tagsToAdd";
  private static final String TAGS_TO_REMOVE = "tagsToRemove";
  private static final String USED_INITIAL_TAGS = "usedInitialTags";

  private final Provider<TagMapifier> tagMapifier;

  @Inject
  public FlowSessionTagsMapifierImpl(Provider<TagMapifier> tagMapifier)
  {
    this.tagMapifier = tagMapifier;
  }


  @Override
  public MapifiedValues mapify(FlowSessionTags flowSessionTags)
  {
    // Every list is written with putIfNotEmpty, so a session with no initial, added, removed or
    // used tags mapifies to a value set with none of these keys.
    return MapifiedValuesBuilder.mapifiedValues()
        .putIfNotEmpty(INITIAL_TAG_NAMES, MapificationUtils.mapifyCollection(flowSessionTags.getInitialTagNames(), TagName::name))
        .putIfNotEmpty(TAGS_TO_ADD, flowSessionTags.getTagsToAdd().stream().map(tagMapifier.get()::mapifyTag).toList())
        .putIfNotEmpty(TAGS_TO_REMOVE, MapificationUtils.mapifyCollection(flowSessionTags.getTagsToRemove(), TagName::name))
        .putIfNotEmpty(USED_INITIAL_TAGS, MapificationUtils.mapifyCollection(flowSessionTags.getUsedInitialTagNames(), TagName::name))
        .build();
  }


  @Override
  public FlowSessionTags demapify(MapifiedValues values)
  {
    // Restoration replays the state in a fixed sequence: construct with the initial names, mark
    // the used initial names, add the stored tags, then remove the stored names. Removals are
    // therefore applied after additions.
    List<TagName> initialTags = deserializeTagNames(values, INITIAL_TAG_NAMES).toList();
    FlowSessionTags flowSessionTags = new FlowSessionTags(initialTags);

    Set<TagName> usedInitialTags = deserializeTagNames(values, USED_INITIAL_TAGS).collect(Collectors.toSet());
    flowSessionTags.updateUsedInitialTags(usedInitialTags);

    flowSessionTags.addTags(values.demapifySet(TAGS_TO_ADD, tagMapifier.get()::demapifyTag));

    Set<TagName> removedTags = deserializeTagNames(values, TAGS_TO_REMOVE).collect(Collectors.toSet());
    flowSessionTags.removeTags(removedTags);

    return flowSessionTags;
  }


  /**
   * Reads the list under key as strings and wraps each one in a TagName. The same helper serves
   * the initial, used and removed lists.
   */
  private static Stream<TagName> deserializeTagNames(MapifiedValues mapifiedValues, String key)
  {
    return mapifiedValues.<String>getList(key).stream().map(TagName::new);
  }
}
