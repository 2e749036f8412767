/*
 * Describes a checkbox element for a generic token UI as plugin configuration: a translatable
 * label, the attribute path that supplies its value, and a read-only switch. The class keeps no
 * logic of its own. Lombok generates the getters, builder and constructors that callers use to
 * read or assemble it.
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
        displayName = "Boolean Input Token Controller Element",
        description = "Renders a checkbox for a boolean property.")
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class BooleanInputTokenControllerUiElementConfig implements TokenControllerUiElementConfig {
    /**
     * Required. The example value is a translation key, and the same text is shown unchanged when
     * no translation exists.
     */
    @StringProperty(description = """
            Label for the field. The UI treats it as a key to translate.
            If there is no translation, the label is shown in the UI as is.""",
            exampleValues = "user.generic-token.device-token.enabled", optional = false)
    private String label;

    /**
     * A plain name reads a top-level attribute. A dotted path such as contextData.locked reads the
     * locked key inside the contextData object.
     */
    @StringProperty(description = """
            The property to use as value for this field.
            <p>The referenced property must be available in the <code>attributes</code> value of the generic token REST call response.
            If the property is nested, e.g. inside the <code>contextData</code> key, it can be referenced with dot notation (see example values).</p>""",
            optional = false, exampleValues = { "enabled", "contextData.locked"})
    private String property;

    /**
     * A primitive boolean, so a configuration built in code without this value gets false, which
     * matches the declared default.
     */
    @BooleanProperty(description = "If enabled, the field is read-only and cannot be altered by administrators via the UI.", displayName = "Read-only", defaultValue = "false", optional = true)
    private boolean readOnly;
}
