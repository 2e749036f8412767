/*
 * Describes a date or date-time input element for a generic token UI as plugin configuration. It
 * covers the label, the value path, placeholder, required, date-only, read-only and hide-if-empty
 * settings. A configuration validator passes the names of the read-only and hide-if-empty
 * properties to a shared check on the element interface, which decides whether the two may be
 * combined. The placeholder getter is written by hand so that callers get an Optional, while
 * Lombok generates the other getters, the builder and the constructors.
 */
package com.taldezo.iam.admin.application.configuration.generic.ui;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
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

@Plugin(
        displayName = "Date/Time Input Token Controller Element",
        description = "Renders an input filed with a date picker for a date property.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DateInputTokenControllerUiElementConfig implements TokenControllerUiElementConfig {
    @StringProperty(exampleValues = "userdata.label.birthdate", optional = false, description = """
            Label for the field. The UI treats it as a key to translate.
            If there is no translation, the label is shown in the UI as is.""")
    private String label;

    @StringProperty(description = """
            The property to use as value for this field.
            <p>The referenced property must be available in the <code>attributes</code> value of the generic token REST call response.
            If the property is nested, e.g. inside the <code>contextData</code> key, it can be referenced with dot notation (see example values).</p>\
            <p>The ID of the response is referenced by using the reserved value <code>@id</code>.</p>""",
            optional = false, exampleValues = { "orderDate", "contextData.birthdate", "@id"})
    private String property;

    /**
     * Optional and may stay null. The hand-written getter below turns null into an empty Optional.
     */
    @StringProperty(optional = true, description = """
            Displays a placeholder when the field has no value.
            The placeholder is not interpreted as value and disappears when typing in the field.""")
    private String placeholder;

    /**
     * Only declares whether a value is needed. Enforcing it and drawing the asterisk happen
     * wherever the configuration is read.
     */
    @BooleanProperty(defaultValue = "false", optional = true, description = """
            Whether this field must have a value when the token is added or updated.
            Required fields are marked with an asterisk.""")
    private boolean required;

    /**
     * When enabled, the bound property must hold a date-only type, so switching this flag on an
     * existing element may also require changing the referenced property.
     */
    @BooleanProperty(displayName = "Date-only", defaultValue = "false", optional = true,
            description = """
                    If enabled, the date is handled without time. The date picker changes accordingly.
                    The referenced property must be of a matching date type, e.g. a "Date Context Data Item".""")
    private boolean dateOnly;

    @BooleanProperty(displayName = "Read-only", defaultValue = "false", optional = true, description = "If enabled, the field is read-only and cannot be altered by administrators via the UI.")
    private boolean readOnly;
    /**
     * Equals the field name readOnly, so the validator can refer to that property. Renaming the
     * field means updating this constant.
     */
    private static final String READ_ONLY_PROPERTY = "readOnly";

    @BooleanProperty(displayName = "Hide If Empty", defaultValue = "false", optional = true, description = "If enabled, this UI element is hidden if it has no value.")
    private boolean hideIfEmpty;
    /**
     * Mirrors the field name hideIfEmpty for the same reason. The two names must stay in sync.
     */
    private static final String HIDE_IF_EMPTY_PROPERTY = "hideIfEmpty";

    /**
     * Runs during configuration validation and throws PropertyConfigurationException when the
     * shared check rejects the combination. The validation environment argument is accepted but
     * not passed on.
     */
    @ConfigurationValidator
    static void checkHideIfEmptyAllowed(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment validationEnvironment) throws PropertyConfigurationException {
        TokenControllerUiElementConfig.validateHideIfEmptyAllowed(pc, env, context, READ_ONLY_PROPERTY, HIDE_IF_EMPTY_PROPERTY);
    }

    /**
     * Because this method exists, Lombok generates no getter for placeholder, so the only accessor
     * returns an Optional that is empty when no placeholder was configured.
     */
    public Optional<String> getPlaceholder() {
        return Optional.ofNullable(placeholder);
    }
}
