/*
 * Represents one mutable plugin entry with optional type, name, uuid, uuid reference, template and
 * comment, plus an ordered list of properties.
 */
package com.taldezo.iam.plugin.framework.domain.model;

import com.taldezo.iam.plugin.framework.domain.model.property.Property;
import com.google.common.base.Preconditions;

import lombok.Getter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * No equals or hashCode is declared, so sets of plugins use object identity.
 */
@ToString
public class Plugin {
  /**
   * Matches strings of 1 to 500 characters drawn from letters, digits and a few punctuation
   * characters.
   */
  public static final Pattern UUID_VALIDATION_PATTERN = Pattern.compile("[a-zA-Z0-9-_.]{1,500}");
  @Getter
  private Optional<String> type = Optional.empty();
  @Getter
  private Optional<String> name = Optional.empty();
  @Getter
  private Optional<String> uuid = Optional.empty();
  @Getter
  private Optional<String> uuidRef = Optional.empty();
  @Getter
  private Optional<String> template = Optional.empty();
  @Getter
  private Optional<String> comment = Optional.empty();
  private final List<Property> properties = new ArrayList<>();

  public void setUuid(String uuid) {
    // Like every setter here, it wraps the value with Optional.ofNullable, so passing null clears
    // the field.
    this.uuid = Optional.ofNullable(uuid);
  }

  public void setTemplate(String parentPluginName) {
    this.template = Optional.ofNullable(parentPluginName);
  }

  public void setComment(String comment) {
    this.comment = Optional.ofNullable(comment);
  }

  public void setUuidRef(String uuidRef) {
    this.uuidRef = Optional.ofNullable(uuidRef);
  }

  public void setType(String type) {
    this.type = Optional.ofNullable(type);
  }

  public void setName(String name) {
    this.name = Optional.ofNullable(name);
  }

  public void addProperty(Property property) {
    this.properties.add(Preconditions.checkNotNull(property));
  }

  public void removeProperty(Property property) {
    // Removes the first equal property if there is one; otherwise the list is left unchanged.
    this.properties.remove(Preconditions.checkNotNull(property));
  }

  public List<Property> getProperties() {
    // Returns an unmodifiable snapshot, so iterating it while properties are added or removed is
    // unaffected.
    return List.copyOf(properties);
  }
}
