/*
 * Holds a template's required name and description and an ordered set of tags.
 */
package com.taldezo.iam.plugin.framework.domain.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

import org.apache.commons.lang3.Validate;

@Getter
public class ConfigTemplateMetaData {
  private final String name;
  private final String description;
  private final Set<String> tags;

  public ConfigTemplateMetaData(String name, String description, String... tags) {
    // Validate.notEmpty throws NullPointerException for null and IllegalArgumentException for an
    // empty string.
    Validate.notEmpty(name, "Template name empty (or null)");
    Validate.notEmpty(description, "Template description empty (or null)");
    this.name = name;
    this.description = description;
    // Keeps insertion order and drops duplicates, so the tags ("a", "b", "a") are stored as [a,
    // b].
    this.tags = new LinkedHashSet<>();
    // A null varargs array leaves the tag set empty.
    if (tags != null) {
      this.tags.addAll(Arrays.asList(tags));
    }
  }

  /**
   * Replaces the Lombok getter so callers get a read-only view.
   */
  public Set<String> getTags() {
    return Collections.unmodifiableSet(tags);
  }
}
