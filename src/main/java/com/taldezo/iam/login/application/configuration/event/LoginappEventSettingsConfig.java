/*
 * Holds the Loginapp's event settings as a plugin configuration: subscribers that are notified
 * directly, an optional outbox repository, a flag that controls whether generic step result events
 * go into the outbox, and value map providers that add custom data to outbox events. Lombok
 * generates the constructors and a builder. The @Groups annotation orders and opens the "Basic
 * Settings" group and the outbox group. Most getters normalise absent values, so callers get an
 * Optional or an empty list instead of null.
 */
package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.EventReadyValueMapProviderConfig;
import com.taldezo.iam.common.application.configuration.event.OutboxRepositoryConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.login.api.application.configuration.event.LoginappDomainEventSubscriberConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;
import java.util.Optional;

/**
 * <p>Configuration with event subscribers, event outbox repository and custom outbox data</p>
 */
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Plugin(description = "Event settings for the Loginapp.")
@Groups(
    groupSequence = {"Basic Settings", LoginappEventSettingsConfig.OUTBOX_SETTINGS},
    openGroups = {"Basic Settings", LoginappEventSettingsConfig.OUTBOX_SETTINGS})
public final class LoginappEventSettingsConfig {

  // Group identifier used both in @Groups and on each outbox-related field, so the annotations
  // refer to the same group name.
  static final String OUTBOX_SETTINGS = "Outbox Settings";

  // @Singular gives the builder a per-element adder as well as a whole-list setter; the getter
  // returns this field unchanged.
  @PluginListProperty(description = "List of event subscribers. These subscribers receive events exactly once, "
      + "but since they are\n"
      + "not connected to the outbox, no retries are attempted if a subscriber fails (e.g. because a remote\n"
      + "server is not available.)", optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  @Singular
  private List<LoginappDomainEventSubscriberConfig> eventSubscribers;

  // Null means no outbox is configured; getOutboxRepository turns that into an empty Optional.
  @PluginProperty(description = "Settings for the event outbox repository. If configured, all events are stored in an"
      + " outbox database table until they\n"
      + "have successfully been forwarded to a message broker.", optional = true)
  @GroupProperty(groupIdentifier = OUTBOX_SETTINGS)
  private OutboxRepositoryConfig outboxRepository;

  // As a primitive this is false unless set, which matches the declared default of "false".
  @BooleanProperty(description = """
      Whether generic step result events should also be stored in the event outbox.
      Generic step result events occur much more frequently than any other event types and are typically not \
      of interest to external event consumers.""", defaultValue = "false", optional = true)
  @GroupProperty(groupIdentifier = OUTBOX_SETTINGS)
  private boolean includeGenericStepResultEvents;

  // Without @Singular the builder takes the whole list at once, so this field can stay null;
  // getCustomOutboxData handles that.
  @PluginListProperty(
      description = """
          \t<p>A list of value map providers which add additional data as <code>customData</code> to events that are stored in \
          the outbox repository.</p>
          \t<p>Note that these values might contain sensitive information such as email addresses or phone numbers.</p>
          """,
      optional = true)
  @GroupProperty(groupIdentifier = OUTBOX_SETTINGS)
  private List<EventReadyValueMapProviderConfig> customOutboxData;

  public List<LoginappDomainEventSubscriberConfig> getEventSubscribers() {
    return eventSubscribers;
  }

  public Optional<OutboxRepositoryConfig> getOutboxRepository() {
    return Optional.ofNullable(outboxRepository);
  }

  public boolean isIncludeGenericStepResultEvents() {
    return includeGenericStepResultEvents;
  }

  // A null list becomes an empty list, and each element is cast to ValueMapProviderConfig, keeping
  // the original order; for example, two configured providers give a two-element list.
  // Stream.toList returns an unmodifiable list.
  public List<ValueMapProviderConfig> getCustomOutboxData() {
    return Optional.ofNullable(customOutboxData).orElse(List.of()).stream()
        .map(ValueMapProviderConfig.class::cast).toList();
  }
}
