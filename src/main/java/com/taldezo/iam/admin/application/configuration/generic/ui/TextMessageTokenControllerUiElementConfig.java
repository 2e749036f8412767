/*
 * Holds the settings for a token controller UI element that shows a full-width static text
 * message, as one implementation of TokenControllerUiElementConfig. Both fields are read through
 * Lombok getters and set through the generated builder or all-args constructor, while the no-args
 * constructor leaves both null.
 */
package com.taldezo.iam.admin.application.configuration.generic.ui;

import com.taldezo.iam.admin.domain.model.token.generic.MessageUiElementType;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Allows to render text as full width message.
 */
@Plugin(
    displayName = "Text Message Token Controller Element",
    description = "Renders a full-width message with static text."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class TextMessageTokenControllerUiElementConfig implements TokenControllerUiElementConfig {

  /**
   * Required property; this class does no translation and stores the value exactly as configured.
   */
  @StringProperty(optional = false,
      description =
          "The message is interpreted as translation key.\n"
              + "If no translation is found, the message is displayed as configured.")
  private String message;

  /**
   * Optional; when it is left unset, the property annotation names PARAGRAPH as the default.
   */
  @EnumProperty(optional = true,
      description = "Defines how the message is displayed.\n"
          + "<ul>\n"
          + "<li><code>Paragraph</code>: text is displayed without any style.</li>\n"
          + "<li><code>Header</code>: bold text with margins around to separate it from other elements.</li>\n"
          + "<li><code>Info</code>: text in a blue box.</li>\n"
          + "<li><code>Warning</code>: text in a yellow box.</li>\n"
          + "<li><code>Error</code>: text in a red box.</li>\n"
          + "</ul>",
      defaultValue = "PARAGRAPH")
  private MessageUiElementType type;
}
