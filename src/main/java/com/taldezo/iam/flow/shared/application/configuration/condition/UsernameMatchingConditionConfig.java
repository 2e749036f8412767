/*
 * Configures a condition that matches the resolved tentative username against a regular
 * expression, with case sensitivity chosen by a separate boolean field. Only the pattern has a
 * generated getter; the case flag is linked to the pattern through the regex property annotation
 * rather than read through an accessor.
 */
package com.taldezo.iam.flow.shared.application.configuration.condition;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(description = "<p>Condition that is fulfilled if the username matches the configured regex.</p>"
        + "<p>This condition uses the transformed \"tentative\" username, which is available as soon as the"
        + " provided username is resolved. This means that it can be used inside, but not before, a user "
        + "identifying step.</p>"
        + "<p>If no user has been identified yet, the condition is not fulfilled.</p>",
        displayName = "Matching Username")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UsernameMatchingConditionConfig implements FlowConditionConfig {

    /**
     * The caseSensitivityProperty string names the field below, so renaming caseSensitive without
     * updating this string breaks the link between the two properties.
     */
    @Getter
    @RegexProperty(description = "The regular expression against which the username is matched.",
            optional = false,
            exampleValues = {".*@host1.com", "[a-z]@other.net", "(super)?admin"},
            caseSensitivity = RegexProperty.CaseSensitivitySelector.CONFIGURED_BY_PROPERTY,
            caseSensitivityProperty = "caseSensitive")
    private Pattern pattern;

    /**
     * A builder-made instance that leaves this unset gets the Java default false, whereas the
     * declared plugin default is true.
     */
    @BooleanProperty(description = "If disabled, the case of characters is ignored when matching the pattern "
            + "against the username.",
            optional = true, defaultValue = "true")
    private boolean caseSensitive;
}
