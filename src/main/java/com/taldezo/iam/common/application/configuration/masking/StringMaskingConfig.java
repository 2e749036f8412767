/*
 * Holds plugin-configured settings for masking a string: how many characters stay visible at the
 * start and at the end, and which character replaces the rest. The @Plugin and property
 * annotations declare defaults and limits for the plugin framework. Lombok supplies the builder
 * and both constructors, and the getters only return the stored fields, so no masking happens in
 * this class.
 */
package com.taldezo.iam.common.application.configuration.masking;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Settings for masking a string value.", displayName = "Masking Settings")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class StringMaskingConfig implements MaskingConfig {

  /**
   * Building through the Lombok builder or the no-arg constructor leaves unset fields at 0, 0 and
   * null, not at the annotation defaults. With the defaults 3 and 5, a string of 8 characters or
   * fewer stays unmasked.
   */
  @IntegerProperty(
      defaultValue = 3,
      minValue = 0,
      optional = true,
      description = "The number of visible characters at the start of the string."
                    + "<p>"
                    + "Note that if the length of the string is shorter or equal to the number of visible"
                    + " characters at the start and end, the string is not masked."
                    + "</p>")
  private int visibleStart;

  @IntegerProperty(
      description = "The number of visible characters at the end of the string."
                    + "<p>"
                    + "Note that if the length of the string is shorter or equal to the number of visible characters at"
                    + " the start and end, the string is not masked."
                    + "</p>",
      optional = true,
      defaultValue = 5,
      minValue = 0)
  private int visibleEnd;

  /**
   * Kept as a String but limited to one character by maxLength.
   */
  @StringProperty(defaultValue = "*", description = "The character used for masking.", optional = true,
      maxLength = 1, exampleValues = {"*", "#"})
  private String maskingCharacter;

  public int getVisibleStart() {
    return visibleStart;
  }

  public int getVisibleEnd() {
    return visibleEnd;
  }

  public String getMaskingCharacter() {
    return maskingCharacter;
  }
}
