/*
 * Collects the Adminapp event settings: a list of subscribers that receive events directly, an
 * optional outbox repository, and a flag that adds the managed user's context data to events. The
 * @Groups annotation places these properties in two groups, Basic Settings and Outbox Settings,
 * shown in that order and both open. Objects come from the empty constructor, the all-arguments
 * constructor or the Lombok builder, and callers read them through three getters.
 */
package com.taldezo.iam.admin.application.configuration.event;

import com.taldezo.iam.admin.api.application.configuration.event.AdminappDomainEventSubscriberConfig;
import com.taldezo.iam.common.application.configuration.event.OutboxRepositoryConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Groups(
    groupSequence = {"Basic Settings", AdminappEventSettingsConfig.OUTBOX_SETTINGS},
    openGroups = {"Basic Settings", AdminappEventSettingsConfig.OUTBOX_SETTINGS})
@Plugin(description = "Event settings for the Adminapp.")
public final class AdminappEventSettingsConfig {

  // Used both in the class-level @Groups annotation and in the field-level group annotations, so
  // the group name is written once; Basic Settings is instead repeated as a literal.
  static final String OUTBOX_SETTINGS = "Outbox Settings";

  // With @Singular, the builder adds subscribers one at a time and builds an unmodifiable list,
  // which is empty when none were added; the empty constructor leaves the field null instead.
  @PluginListProperty(
      description =
          "List of event subscribers. These subscribers receive events exactly once, but since they are\n"
              + "not connected to the outbox, no retries are attempted if a subscriber fails (e.g. because a remote\n"
              + "server is not available.)",
      optional = false)
  @GroupProperty(groupIdentifier = "Basic Settings")
  @Singular
  private List<AdminappDomainEventSubscriberConfig> eventSubscribers;

  // Optional and often absent; the getter wraps it so that callers test presence rather than null.
  @PluginProperty(
      optional = true,
      description =
          "Settings for the event outbox repository. If configured, all events are stored in an outbox database table until they\n"
              + "have successfully been forwarded to a message broker.")
  @GroupProperty(groupIdentifier = OUTBOX_SETTINGS)
  private OutboxRepositoryConfig outboxRepository;

  // Defaults to false, so context data is attached only when the flag is enabled.
  @BooleanProperty(
      optional = true,
      defaultValue = "false",
      description =
          "<p>If enabled, the context data of the managed user is added as <code>customData</code> to the event.</p>\n"
              + "<p>The data contains all context data values configured in the User Store for loading the managed users.\n"
              + "Note that these values might contain sensitive information such as email addresses or phone numbers.</p>")
  @GroupProperty(groupIdentifier = OUTBOX_SETTINGS)
  private boolean addContextData;

  public List<AdminappDomainEventSubscriberConfig> getEventSubscribers() {
    return eventSubscribers;
  }

  // Returns Optional.empty() when no outbox repository is set, which covers the empty constructor
  // and builds that omit it.
  public Optional<OutboxRepositoryConfig> getOutboxRepository() {
    return Optional.ofNullable(outboxRepository);
  }

  public boolean isAddContextData() {
    return addContextData;
  }
}
