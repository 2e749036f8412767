package com.taldezo.iam.flow.domain.model.tag;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.api.domain.model.tag.TagTimeout;
import com.taldezo.iam.flow.application.configuration.tag.TagConfigImpl;
import com.google.common.base.MoreObjects;

import jakarta.inject.Inject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Optional;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * A tag and some logic around it. The tag class itself is more or less immutable.
 */
@Builder(builderClassName = "TagImplBuilder", toBuilder = true, builderMethodName = "")
@LogicForConfig(TagConfigImpl.class)
@EqualsAndHashCode(of = "name")
public final class TagImpl implements Tag {

  /**
   * Formats issuedAt in the JVM default zone, so output depends on the host's zone setting.
   */
  private static final DateTimeFormatter FORMATTER =
      DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss", Locale.ENGLISH).withZone(ZoneId.systemDefault());

  /**
   * Equality and hashing use only the name, so adding a same-named tag to a hash set that already
   * holds one keeps the existing instance and its issue time.
   */
  @NonNull
  @Getter
  @Accessors(fluent = true)
  private final TagName name;

  @NonNull
  @Getter
  private final Instant issuedAt;

  @NonNull
  @Getter
  private final Optional<TagTimeout> tagTimeout;

  @Inject
  public TagImpl(@NonNull TagName name, @NonNull Instant issuedAt, @NonNull Optional<TagTimeout> tagTimeout) {
    this.name = name;
    this.issuedAt = issuedAt;
    this.tagTimeout = tagTimeout;
  }

  /**
   * Create a builder that requires a name and an issuedAt to be specified
   *
   * @param name the name of the tag
   * @param issuedAt the time the tag was issued
   * @return the required builder
   */
  public static TagImplBuilder builder(TagName name, Instant issuedAt) {
    // Goes through the constructor so the null checks run before a builder exists; the timeout
    // defaults to empty.
    return new TagImpl(name, issuedAt, Optional.empty())
        .toBuilder();
  }

  public boolean isExpired() {
    // A tag without a timeout never expires.
    return getTagTimeout().map(x -> x.isExpired(this)).orElse(false);
  }

  public void startTagTimeout() {
    getTagTimeout().ifPresent(x -> x.startTimeout(this));
  }

  @Override
  public String toString() {
    // The timeout is omitted from the output when absent.
    return MoreObjects.toStringHelper("Tag")
        .add("name", name)
        .add("issuedAt", FORMATTER.format(issuedAt))
        .add("tagTimeout", tagTimeout.orElse(null))
        .omitNullValues()
        .toString();
  }
}
