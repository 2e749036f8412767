/*
 * Maps one provided value into the ticket. valueSelector names the provided entry, ticketKey names
 * where it lands, and omitIfEmpty drops the pair when the value is missing, null or an empty
 * string.
 */
package com.taldezo.iam.flow.shared.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(description = "Key-value pair to be added to the ticket.")
public final class TicketKeyValue {

  @StringProperty(
      description = "The key of the ticket element. This is the key "
          + "under which the key-value pair is added to the ticket.",
      exampleValues = { "username", "email" },
      optional = false
  )
  private String ticketKey;

  /**
   * Example: selector user-id with key username turns a provided entry user-id=tester into the
   * ticket entry username=tester.
   */
  @StringProperty(description = "This selects an entry from the \"Value Providers\" "
      + "to obtain the value for this key-value pair.",
      exampleValues = { "user-id", "email" },
      optional = false)
  private String valueSelector;

  /**
   * A primitive boolean, so an instance built without it holds false, which matches the declared
   * default.
   */
  @BooleanProperty(description = "If enabled and the obtained value is empty, this "
      + "key-value pair is omitted from the ticket. "
      + "A value is considered empty, if it is not provided or is null or the empty string.",
      optional = true,
      defaultValue = "false")
  private boolean omitIfEmpty;
}
