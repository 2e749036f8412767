/*
 * Holds one key/value line of an Airlock 2FA message: a resource key with a length limit for the
 * key, the same for the value, and a flag for empty values. GenericAirlock2FAMessageProviderConfig
 * keeps an ordered list of these. Lombok supplies getters, a builder and both constructors; the
 * no-arg constructor leaves both resource keys null.
 */
package com.taldezo.iam.flow.shared.application.configuration.message;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * One key/value item of an Airlock 2FA message. The defaults exist only in the annotations; an
 * instance from the builder or the no-arg constructor gets 0 and false unless they are set.
 */
@Plugin(description = "Information item of an Airlock 2FA message, made of a localized key and a localized value.",
    displayName = "Airlock 2FA Information Item")
@Getter
@Builder
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class Airlock2FAInformationItemConfig {

  /**
   * Required. The localized text it selects becomes the item key once its variables are filled.
   */
  @StringProperty(description = "Resource key to select the localized key of the item. The localized text can contain variables"
      + " (e.g. <tt>${town}</tt>).", optional = false)
  private String keyTranslationKey;

  /**
   * With the annotation default, a key of 60 characters after variable replacement must be shrunk
   * to 50, or the whole message cannot be created. minValue 1 rules out a zero or negative limit
   * in configuration, but not in the builder.
   */
  @IntegerProperty(description = "The maximum length of the item key. Values in the localized text are shrunk to fit into this length;"
      + " if that is not possible, the message cannot be created.", optional = true, defaultValue = 50, minValue = 1)
  private int maxKeyLength;

  @StringProperty(description = "Resource key to select the localized value of the item. The localized text can contain variables"
      + " (e.g. <tt>${town}</tt>).", optional = false)
  private String valueTranslationKey;

  /**
   * Follows the same rule as maxKeyLength, but with a default of 100.
   */
  @IntegerProperty(description = "The maximum length of the item value. Values in the localized text are shrunk to fit into this length;"
      + " if that is not possible, the message cannot be created.", optional = true, defaultValue = 100, minValue = 1)
  private int maxValueLength;

  /**
   * When this is false, one item with an empty value makes the message fail instead of dropping
   * that line.
   */
  @BooleanProperty(description = "If enabled, the item is omitted if its value is empty. Otherwise an empty value is an error.",
      defaultValue = "false", optional = true)
  private boolean omitIfValueEmpty;
}
