package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Provides a list of roles by parsing string values, which are provided by a string provider.
 * The value consists of roles separated by the configured separator, each role consisting of a name that can be
 * followed by an idle timeout and a lifetime, each separated by a colon.
 * Example: "roleA:600:3600,roleB"
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(displayName = "String-based Role Provider", description = "Provides a list of roles by parsing the values provided by a string provider.")
public final class StringBasedRoleProviderConfig implements RoleProviderConfig {

   /**
    * This is required. Each role is a name, optionally followed by an idle timeout and a lifetime,
    * separated by colons. With separator ",", "roleA,admin:600:3600,roleB" gives three roles;
    * admin has idle timeout 600 and lifetime 3600.
    */
   @PluginProperty(optional = false,
         description = "String provider providing a list of roles separated by the separator below. " +
               "Each role consists of a name that can be followed by an idle timeout and a lifetime, each seperated by a colon. " +
               "Example: \"roleA,admin:600:3600,roleB\"")
   private StringValueProviderConfig valueProvider;


   /**
    * The colon already splits a role's parts, so a colon separator would clash with that format.
    */
   @StringProperty(optional = true, defaultValue = ",",
         description = "Separator between the roles.")
   private String separator;
}
