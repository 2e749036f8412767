/*
 * Plugin configuration that holds only the namespace name; its only constraint is the validation
 * pattern on that name.
 */
package com.taldezo.iam.scriptable.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Names the namespace under which script results are stored and from which they are provided.
 */
@Builder
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "A namespace for script results. Scriptable steps store their outputs under it, and the Script Execution Result "
        + "Value Map Provider with the same namespace provides them.",
        displayName = "Script Namespace")
public final class ScriptNamespaceConfig {

    /**
     * The pattern allows one or more letters, digits, underscores, dots and hyphens, so a name
     * such as user.profile-1 fits it.
     */
    @StringProperty(description = "The name of the namespace (letters, digits, '_', '-' and '.').",
            optional = false,
            validationRegex = "[A-Za-z0-9_.-]+")
    private String name;
}
