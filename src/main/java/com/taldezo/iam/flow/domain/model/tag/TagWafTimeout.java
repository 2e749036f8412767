/*
 * Tag timeout whose tracking is handed to external services by tag name. startTimeout passes the
 * name and both optional lengths to WafTagTimeoutStarter, and isExpired asks WafTagTimeoutExpiry.
 * The stored lengths are not consulted when checking expiry. Both services come from Providers and
 * are looked up on each call.
 */
package com.taldezo.iam.flow.domain.model.tag;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.flow.api.domain.model.tag.Tag;
import com.taldezo.iam.flow.api.domain.model.tag.TagTimeout;
import com.taldezo.iam.flow.application.configuration.tag.TagWafTimeoutConfig;
import com.google.common.base.MoreObjects;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@LogicForConfig(TagWafTimeoutConfig.class)
@EqualsAndHashCode(of = {"lifetime", "idleTimeout"})
public final class TagWafTimeout implements TagTimeout {

  @NonNull
  @Getter
  @Accessors(fluent = true)
  private final Optional<TagLifetimeLength> lifetime;

  @NonNull
  @Getter
  @Accessors(fluent = true)
  private final Optional<TagIdleTimeoutLength> idleTimeout;

  @NonNull
  private final Provider<WafTagTimeoutStarter> timeoutStarter;

  @NonNull
  private final Provider<WafTagTimeoutExpiry> timeoutExpiry;

  @Inject
  public TagWafTimeout(@NonNull Optional<TagLifetimeLength> lifetime,
      @NonNull Optional<TagIdleTimeoutLength> idleTimeout, @NonNull Provider<WafTagTimeoutStarter> timeoutStarter,
      @NonNull Provider<WafTagTimeoutExpiry> timeoutExpiry) {
    // Both Optionals being empty is rejected. A null Optional is rejected earlier by the NonNull
    // checks.
    if (!isValid(lifetime, idleTimeout)) {
      throw new IllegalArgumentException("Either tag lifetime or tag idle timeout must be present");
    }
    this.lifetime = lifetime;
    this.idleTimeout = idleTimeout;
    this.timeoutStarter = timeoutStarter;
    this.timeoutExpiry = timeoutExpiry;
  }

  public static boolean isValid(Optional<TagLifetimeLength> lifetime, Optional<TagIdleTimeoutLength> idleTimeout) {
    return lifetime.isPresent() || idleTimeout.isPresent();
  }

  @Override
  public boolean isExpired(Tag tag) {
    // Only the tag name is passed, so the answer depends entirely on the expiry service's state
    // for that name.
    return timeoutExpiry.get()
        .isExpired(tag.name());
  }

  @Override
  public void startTimeout(Tag tag) {
    // Expiry can only be known once this has run for the tag's name.
    timeoutStarter.get()
        .start(tag.name(), lifetime, idleTimeout);
  }

  @Override
  public String toString() {
    // Absent lengths are omitted, so a lifetime of one hour alone prints as
    // TagWafTimeout{lifetime=01:00:00}.
    return MoreObjects.toStringHelper("TagWafTimeout")
        .add("idle timeout", idleTimeout.orElse(null))
        .add("lifetime", lifetime.orElse(null))
        .omitNullValues()
        .toString();
  }
}
