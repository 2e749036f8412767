/*
 * Defines four scope-policy options, each paired with a human-readable label from the nested
 * Constants class. The label is stored once in the constructor and returned through a
 * Lombok-generated getDisplayValue, which is how the enum takes part in EnumPropertyTranslator.
 */
package com.taldezo.iam.oauth2.application.configuration.scopepolicy;

import com.taldezo.iam.plugin.framework.domain.model.property.EnumPropertyTranslator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;
import lombok.Getter;

public enum ScopePolicyConfig implements EnumPropertyTranslator {

    SCOPES_MANDATORY(Constants.SCOPES_MANDATORY_DISPLAY_NAME),
    EMPTY_SCOPES_ALLOWED(Constants.EMPTY_SCOPES_ALLOWED_DISPLAY_NAME),
    ALWAYS_OVERWRITE_SCOPES(Constants.ALWAYS_OVERWRITE_SCOPES_DISPLAY_NAME),
    EMPTY_SCOPES_OVERWRITTEN(Constants.EMPTY_SCOPES_OVERWRITTEN_DISPLAY_NAME);

    /**
     * Lombok puts the FindBugs suppression on the generated getter through onMethod_, because the
     * getter has no source line of its own to annotate.
     */
    @Getter(onMethod_ = @SuppressFBWarnings(justification = "generated code"))
    private final String displayValue;

    @SuppressFBWarnings(justification = "generated code")
    ScopePolicyConfig(final String displayValue) {
        this.displayValue = displayValue;
    }

    /**
     * The labels are public static final String literals, so they are compile-time constants and
     * can be used wherever Java requires a constant expression, such as annotation attribute
     * values.
     */
    public static class Constants {

        public static final String SCOPES_MANDATORY_DISPLAY_NAME = "Scopes Mandatory";
        public static final String EMPTY_SCOPES_ALLOWED_DISPLAY_NAME = "Empty Scopes Allowed";
        public static final String ALWAYS_OVERWRITE_SCOPES_DISPLAY_NAME = "Always Overwrite Scopes";
        public static final String EMPTY_SCOPES_OVERWRITTEN_DISPLAY_NAME = "Empty Scopes Overwritten";
    }
}
