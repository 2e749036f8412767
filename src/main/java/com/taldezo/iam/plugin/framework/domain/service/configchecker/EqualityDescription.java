/*
 * Immutable result of a comparison: either equal with a blank description, or not equal with a
 * non-blank one explaining the difference. Instances come only from the factories, and the plugin
 * overload prefixes the message with the plugin's class and display name.
 */
package com.taldezo.iam.plugin.framework.domain.service.configchecker;

import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public final class EqualityDescription {
    private final boolean equal;
    private final String differenceDescription;

    private EqualityDescription(final boolean equal, final String differenceDescription) {
        // Equal must pair with a blank description and non-equal with a non-blank one; a
        // whitespace-only text passes Validate.notEmpty but fails here with
        // IllegalArgumentException.
        Preconditions.checkArgument(equal ^ StringUtils.isNotBlank(differenceDescription));

        this.equal = equal;
        this.differenceDescription = differenceDescription;
    }

    public static EqualityDescription nonEqualResult(final String differenceDescription) {
        Validate.notEmpty(differenceDescription, "differenceDescription must not be null or empty for a non-equal result");

        return new EqualityDescription(false, differenceDescription);
    }

    /**
     * For example, class X, display name Y and text d give: Difference found in plugin of type 'X'
     * with display name 'Y': d.
     */
    public static EqualityDescription nonEqualResult(final PluginConfiguration c, final String differenceDescription) {
        Validate.notEmpty(differenceDescription, "differenceDescription must not be null or empty for a non-equal result");

        return new EqualityDescription(false, "Difference found in plugin of type '%s' with display name '%s': %s"
                .formatted(
                        c.getPluginClassName(),
                        c.getPluginDisplayName(),
                        differenceDescription
                )
        );
    }

    public static EqualityDescription equalResult() {
        return new EqualityDescription(true, "");
    }

    public String getDifferenceDescription() {
        return differenceDescription;
    }

    public boolean isEqual() {
        return equal;
    }
}
