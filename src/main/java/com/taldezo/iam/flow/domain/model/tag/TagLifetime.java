/*
 * Tag timeout that expires a tag a fixed lifetime after its issue time. It keeps no state of its
 * own, so there is nothing to start.
 */
package com.taldezo.iam.flow.domain.model.tag;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagTimeout;
import com.taldezo.iam.flow.application.configuration.tag.TagLifetimeConfig;

import jakarta.inject.Inject;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@LogicForConfig(TagLifetimeConfig.class)
@EqualsAndHashCode
@ToString(of = "lifetime", includeFieldNames = false)
@RequiredArgsConstructor(onConstructor = @__({@Inject}))
@Getter
public final class TagLifetime implements TagTimeout {

  @NonNull
  private final TagLifetimeLength lifetime;

  @Override
  public boolean isExpired(Tag tag) {
    Instant expiresAt = tag.getIssuedAt().plus(lifetime.duration());
    // Strictly before now: a tag issued at 10:00 with a 30-minute lifetime counts as expired only
    // after 10:30, not at 10:30 exactly.
    return expiresAt.isBefore(Instant.now());
  }

  @Override
  public void startTimeout(Tag tag) {
    // no-op
  }
}
