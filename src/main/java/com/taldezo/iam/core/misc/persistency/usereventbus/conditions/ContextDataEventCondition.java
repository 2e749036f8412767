/*
 * Looks up one context data value on the event's user and tests it against a regex, with a
 * configurable result when no value exists. The value is read from the user bean under the name
 * held by contextDataKey; an event with no user and a user lacking that value both count as null.
 */
package com.taldezo.iam.core.misc.persistency.usereventbus.conditions;

import com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig;
import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEvent;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/** Condition that is fulfilled, if the value of the configured context data field matches a specified pattern. */
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@NoArgsConstructor
@Builder
@Plugin(description = "Condition that is fulfilled, if the value of the configured context data field matches a specified pattern.", displayName = "Context Data Regex Condition")
public final class ContextDataEventCondition implements EventListenerCondition {

  @PluginProperty(description = "<p>The context data field for which the value is matched against the configured pattern.</p>"
          + "<p>For newly created users (before/after insert user events), some context data fields (e.g. the username field or \"additional context data\") are not available.</p>",
          optional = false)
  private StringContextDataItemNameConfig contextDataKey;

  @RegexProperty(description = "Specifies the pattern that has to match the context data value from the specified key.",
          optional = false)
  private Pattern pattern;

  /**
   * Defaults to false, so a missing value leaves the condition unfulfilled unless configured
   * otherwise.
   */
  @BooleanProperty(description = "If checked, the condition is fulfilled if the provided value is null. If unchecked, the condition is unfulfilled in that situation.",
         optional = true,
         defaultValue = "false")
  private boolean isFulfilledIfValueIsNull;

  @Override
  public boolean isFulfilled(UserChangeEvent event) {
    Object value = event
            .getOptionalUser()
            .map(user -> user.getContextDataValue(contextDataKey.getContextDataName()))
            .orElse(null);

    if (value == null) {
      return isFulfilledIfValueIsNull;
    }

    // matches() needs the whole string to match, not a part of it: the pattern [a-z]+ fails on the
    // value abc1, though find() would succeed. Values that are not strings are matched through
    // toString().
    return pattern.matcher(value.toString()).matches();
  }
}
