/*
 * Defines the shared contract and common description texts for configurable UI elements of a token
 * controller dialog, plus a static check that ties two boolean properties together. Implementing
 * configs can reuse the string constants in their property annotations, so fields such as label,
 * placeholder and read-only are documented the same way. validateHideIfEmptyAllowed resolves the
 * effective values of a read-only and a hide-if-empty property and rejects the configuration when
 * hiding is on without read-only.
 */
package com.taldezo.iam.admin.application.configuration.generic.ui;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;

/**
 * UI elements that can be used to render a user-specific token configuration dialog.
 */
public interface TokenControllerUiElementConfig {

  /**
   * Interface constants are implicitly public static final, so implementations can use them
   * directly as annotation attribute values.
   */
  String LABEL_DESCRIPTION =
      "Label for the field. The UI treats it as a key to translate.\n"
          + "If there is no translation, the label is shown in the UI as is.";
  String PROPERTY_DESCRIPTION =
      "The property to use as value for this field.\n"
          + "<p>The referenced property must be available in the <code>attributes</code> value of "
          + "the generic token REST call response.\n"
          + "If the property is nested, e.g. inside the <code>contextData</code> key, it can be "
          + "referenced with dot notation (see example values).</p>";
  /**
   * Wrapped in its own paragraph tag, separate from PROPERTY_DESCRIPTION.
   */
  String PROPERTY_ID_DESCRIPTION = "<p>The ID of the response is referenced by using the reserved value <code>@id</code>.</p>";
  String PLACEHOLDER_DESCRIPTION =
      "Displays a placeholder when the field has no value.\n"
          + "The placeholder is not interpreted as value and disappears when typing in the field.";
  String REQUIRED_DESCRIPTION =
      "Whether this field must have a value when the token is added or updated.\n"
          + "Required fields are marked with an asterisk.";
  String READ_ONLY_DESCRIPTION =
      "If enabled, the field is read-only and cannot be altered by administrators via the UI.";
  String READ_ONLY_DISPLAY_NAME = "Read-only";
  String HIDE_IF_EMPTY_DESCRIPTION =
      "If enabled, this UI element is hidden if it has no value.";
  String HIDE_IF_EMPTY_DISPLAY_NAME = "Hide If Empty";
  String VALIDATIONS_DESCRIPTION =
      "Validates the input against the defined expression.\n"
          + "If validation fails, an error on this field is shown to the administrator\n"
          + "and the token cannot be added or updated.";

  /**
   * Takes property names rather than values, so each caller passes the names of its own read-only
   * and hide-if-empty properties, and the values are then looked up in the plugin configuration.
   */
  static void validateHideIfEmptyAllowed(
      final PluginConfiguration pc,
      final ConfigurationEnvironment env,
      final ConfigurationContext context,
      final String readOnlyProperty,
      final String hideIfEmptyProperty)
      throws PropertyConfigurationException {
    // Both effective values are read through BooleanPropertyValueReader with the same environment
    // and context.
    final boolean isReadOnly =
        BooleanPropertyValueReader.effectiveBooleanPropertyValue(
            pc,
            readOnlyProperty,
            env,
            context);
    final boolean isHideIfEmpty =
        BooleanPropertyValueReader.effectiveBooleanPropertyValue(
            pc,
            hideIfEmptyProperty,
            env,
            context);
    // Of the four combinations, only hide-if-empty on with read-only off fails, and the exception
    // names the hide-if-empty property so the error is attached to that field.
    if (!isReadOnly && isHideIfEmpty) {
      throw new PropertyConfigurationException(
          pc,
          env,
          context,
          "\"Hide If Empty\" can only be enabled if \"Read-only\" is enabled.",
          hideIfEmptyProperty
      );
    }
  }

}
