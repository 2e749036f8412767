/*
 * Plugin configuration for a value map provider that exposes results of earlier scriptable steps,
 * selected by script namespace. Lombok supplies the builder and constructors, while the getter is
 * written by hand so that it can carry @Nullable. The display-name constant repeats the string
 * given to @Plugin.
 */
package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.scriptable.application.configuration.ScriptNamespaceConfig;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * This provider allows reusing results returned by a previous script execution step.
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Provides a map of result values of scriptable steps with matching namespace.",
      displayName = "Script Execution Result Value Map Provider")
public final class ScriptExecutionResultValueMapProviderConfig implements ValueMapProviderConfig {

   /**
    * The display name of the plugin.
    */
   public static final String SCRIPT_EXECUTION_RESULT_VALUE_MAP_PROVIDER_DISPLAY_NAME = "Script Execution Result Value Map Provider";

   /**
    * This property is optional, and leaving it null selects the results of scriptable steps that
    * have no namespace configured.
    */
   @PluginProperty(optional = true,
         description = "<p>The script namespace from which to provide the values. " +
               "If left empty, the values from scriptable steps with no configured namespace are provided.</p>")
   private ScriptNamespaceConfig namespaceConfig;

   /**
    * Callers must handle null here, since it is the normal unset state rather than an error.
    */
   @Nullable
   public ScriptNamespaceConfig getNamespaceConfig() {
      return namespaceConfig;
   }
}
