/*
 * Configuration for a display-only field in the token controller UI. The field shows a label and
 * the value of one token response property. It reuses the label and property conventions of the
 * input element but has no placeholder, required, read-only or validation settings, and no
 * configuration validator. Lombok supplies the getters, a builder and the constructors.
 */
package com.taldezo.iam.admin.application.configuration.generic.ui;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Plugin(
        displayName = "String Value Token Controller Element",
        description = "Renders a read-only field for a string property.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class StringValueTokenControllerUiElementConfig implements TokenControllerUiElementConfig {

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
     * The default here is true, unlike the input element's false. Only the annotation default is
     * true, though: a builder that omits this flag still yields false.
     */
    @BooleanProperty(
            description = "If enabled, this UI element is hidden if it has no value.",
            defaultValue = "true",
            optional = true)
    private boolean hideIfEmpty;
}
