/*
 * Configuration for one editable text field in the token controller UI. The field shows the label
 * and value of a token response property and carries optional placeholder, required, read-only,
 * hide-if-empty and regex-validation settings. A static validator passes the names of the
 * read-only and hide-if-empty properties to the shared check on TokenControllerUiElementConfig.
 * The placeholder getter is hand-written so that callers receive an Optional.
 */
package com.taldezo.iam.admin.application.configuration.generic.ui;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConfigurationException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.Optional;
import java.util.regex.Pattern;

@Plugin(
        displayName = "String Input Token Controller Element",
        description = "Renders an HTML input tag for a string property.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class StringInputTokenControllerUiElementConfig implements TokenControllerUiElementConfig {

    @StringProperty(
            description =
                    """
                    Label for the field. The UI treats it as a key to translate.
                    If there is no translation, the label is shown in the UI as is.""",
            optional = false,
            exampleValues = {"userdata.label.email", "user.securid.username"})
    private String label;

    @StringProperty(
            description =
                    """
                    The property to use as value for this field.
                    <p>The referenced property must be available in the <code>attributes</code> value of the generic token REST call response.
                    If the property is nested, e.g. inside the <code>contextData</code> key, it can be referenced with dot notation (see example values).</p>\
                    <p>The ID of the response is referenced by using the reserved value <code>@id</code>.</p>""",
            optional = false,
            exampleValues = {"serialNumber", "contextData.email", "@id"})
    private String property;

    /**
     * This field stays null when unconfigured. Callers read it only through getPlaceholder below.
     */
    @StringProperty(
            description =
                    """
                    Displays a placeholder when the field has no value.
                    The placeholder is not interpreted as value and disappears when typing in the field.""",
            optional = true)
    private String placeholder;

    @BooleanProperty(
            description =
                    """
                    Whether this field must have a value when the token is added or updated.
                    Required fields are marked with an asterisk.""",
            defaultValue = "false",
            optional = true)
    private boolean required;

    @BooleanProperty(
            displayName = "Read-only",
            description = "If enabled, the field is read-only and cannot be altered by administrators via the UI.",
            defaultValue = "false",
            optional = true)
    private boolean readOnly;

    /**
     * This string must equal the field name readOnly, because the validator looks the property up
     * in the configuration by this name.
     */
    private static final String READ_ONLY_PROPERTY = "readOnly";

    @BooleanProperty(
            displayName = "Hide If Empty",
            description = "If enabled, this UI element is hidden if it has no value.",
            defaultValue = "false",
            optional = true)
    private boolean hideIfEmpty;

    /**
     * This string must equal the field name hideIfEmpty for the same name-based lookup in the
     * validator.
     */
    private static final String HIDE_IF_EMPTY_PROPERTY = "hideIfEmpty";

    /**
     * This field holds a compiled Pattern, and it is null when no expression is configured, so
     * code using it must allow for absence.
     */
    @RegexProperty(
            description =
                    """
                    Validates the input against the defined expression.
                    If validation fails, an error on this field is shown to the administrator
                    and the token cannot be added or updated.""",
            optional = true)
    private Pattern validation;

    /**
     * The method is static because it checks the raw PluginConfiguration, not a built instance. It
     * forwards the two property names so the shared rule works for any element type with the same
     * pair of options, and it raises PropertyConfigurationException when the check fails.
     */
    @ConfigurationValidator
    static void checkHideIfEmptyAllowed(
            PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment)
            throws PropertyConfigurationException {
        TokenControllerUiElementConfig.validateHideIfEmptyAllowed(pc, env, context, READ_ONLY_PROPERTY, HIDE_IF_EMPTY_PROPERTY);
    }

    public Optional<String> getPlaceholder() {
        return Optional.ofNullable(placeholder);
    }
}
