/*
 * User event that carries a set of context data changes. Each change is a named old/new value
 * pair, and its constructor rejects a change where the two values are equal.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.annotation.Nullable;

import java.util.Objects;
import java.util.Set;

import lombok.NonNull;

public interface ContextDataChanged extends UserEvent {

  ELogger LOG = ELoggerFactory.getLogger(ContextDataChanged.class);

  Set<ContextDataChange> changes();

  record ContextDataChange(
      @NonNull String name, @Nullable Object oldValue, @Nullable Object newValue) {
    public ContextDataChange {
      // Objects.equals treats two nulls as equal, so a null-to-null change is rejected as well.
      // The debug log includes the value, but the thrown message names only the field.
      if (Objects.equals(oldValue, newValue)) {
        LOG.debug(
            "Old and new value for context data field '%s' must not be equal ('%s') in a change event."
                .formatted(name, newValue));
        throw new IllegalArgumentException(
            "Old and new value for context data field '%s' must not be equal in a change event."
                .formatted(name));
      }
    }
  }
}
