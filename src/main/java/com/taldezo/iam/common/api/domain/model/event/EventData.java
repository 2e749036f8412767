/*
 * Immutable event envelope that validates its parts when it is constructed. The event type's name
 * must consist only of upper-case letters, digits and underscores. The payload map may hold only
 * nested maps, lists, nulls, strings, numbers, booleans, Instant, LocalDate and Date values. Both
 * checks run in the compact constructors, so every instance has passed them, including one made
 * through the builder, whose build step simply calls the canonical constructor.
 */
package com.taldezo.iam.common.api.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public record EventData(EventId eventId, EventType eventType, EventPayload payload, Instant createdAt) {

  /**
   * The pattern is applied with matches(), which requires the whole name to match and at least one
   * character. So "USER_CREATED" passes, while "UserCreated", "USER-CREATED" and an empty name
   * fail.
   */
  private static final Pattern TYPE_PATTERN = Pattern.compile("[A-Z0-9_]+");

  public EventData {
    validateType(eventType);
  }

  /**
   * A null event type fails with a NullPointerException when name() is called, before the pattern
   * is tried.
   */
  private static void validateType(EventType type) {
    if (!TYPE_PATTERN.matcher(type.name()).matches()) {
      throw new ViolationException("Invalid event type: " + type.name());
    }
  }

  public record EventPayload(Map<String, Object> value) {

    public EventPayload {
      validateMap(value);
    }

    /**
     * Only the map's values are checked, never its keys. A null payload map throws a
     * NullPointerException from values().
     */
    private static void validateMap(Map<?, ?> value) {
      value.values().forEach(EventPayload::validateValue);
    }

    @SuppressWarnings("java:S3776")
    private static void validateValue(Object v) {
      // Maps and lists are walked recursively, so in {"a": [{"b": 1}]} the Integer 1 is reached
      // and accepted as a Number. A Set is rejected, because only List counts as a collection
      // here.
      if (v instanceof Map<?, ?> mapValue) {
        validateMap(mapValue);
      } else if (v instanceof List<?> collectionValue) {
        collectionValue.forEach(EventPayload::validateValue);
      } else if (v != null && !isValidSimpleType(v)) {
        throw new ViolationException("Invalid payload data type: " + v.getClass());
      }
    }

    private static boolean isValidSimpleType(Object v) {
      return v instanceof String
          || v instanceof Number
          || v instanceof Boolean
          // temporal types
          || v instanceof Instant
          || v instanceof LocalDate
          || v instanceof Date;
    }
  }

  /**
   * The builder's fields start as null and build() passes them through unchanged. A missing
   * eventType therefore throws a NullPointerException, while a missing payload or createdAt is
   * accepted.
   */
  @SuppressFBWarnings(justification = "generated code")
  public static EventDataBuilder builder() {
    return new EventDataBuilder();
  }

  @SuppressFBWarnings(justification = "generated code")
  public static class EventDataBuilder {

    @SuppressFBWarnings(justification = "generated code")
    private EventId eventId;

    @SuppressFBWarnings(justification = "generated code")
    private EventType eventType;

    @SuppressFBWarnings(justification = "generated code")
    private EventPayload payload;

    @SuppressFBWarnings(justification = "generated code")
    private Instant createdAt;

    @SuppressFBWarnings(justification = "generated code")
    EventDataBuilder() {}

    @SuppressFBWarnings(justification = "generated code")
    public EventDataBuilder eventId(EventId eventId) {
      this.eventId = eventId;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public EventDataBuilder eventType(EventType eventType) {
      this.eventType = eventType;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public EventDataBuilder payload(EventPayload payload) {
      this.payload = payload;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public EventDataBuilder createdAt(Instant createdAt) {
      this.createdAt = createdAt;
      return this;
    }

    @SuppressFBWarnings(justification = "generated code")
    public EventData build() {
      return new EventData(eventId, eventType, payload, createdAt);
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String toString() {
      return "EventData.EventDataBuilder(eventId="
          + eventId
          + ", eventType="
          + eventType
          + ", payload="
          + payload
          + ", createdAt="
          + createdAt
          + ")";
    }
  }
}
