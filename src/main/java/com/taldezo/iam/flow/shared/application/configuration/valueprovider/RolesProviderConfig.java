package com.taldezo.iam.flow.shared.application.configuration.valueprovider;

import com.taldezo.iam.common.api.application.configuration.encoder.StringEncoderConfig;
import com.taldezo.iam.common.application.configuration.event.EventReadyValueMapProviderConfig;
import com.taldezo.iam.flow.api.application.configuration.valueprovider.ValueMapProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

/**
 * Configuration for a Role Value Map Provider.
 * <p>
 * The provided value map contains the following mappings:
 * <ul>
 *     <li>ROLES_KEY to the roles including timeout and lifetime. The roles string is formatted by the specified separator and encoders.</li>
 *     <li>ROLES_LIST_KEY to the roles including timeout and lifetime as a list of strings.</li>
 *     <li>ROLE_NAMES_KEY to the role names only (without timeout and lifetime). The role names string is formatted by the specified separator and encoders.</li>
 *     <li>ROLE_NAMES_LIST_KEY to the role names only (without timeout and lifetime) as a list of strings.</li>
 * </ul>
 *
 * @implNote Note that not all consumers of these values can handle values of type "list of string", in particular it doesn't work with string formatting.
 *
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Plugin(description = "Value map provider of a list of roles or a single separator concatenated string. Note that not all consumers of these values" +
      " can handle values of type \"list of string\", in particular it doesn't work with string formatting. " +
      "<p>The following values are provided: " +
      "<ul>" +
      "<li><b>" + RolesProviderConfig.ROLES_KEY + "</b>: a string with the concatenated roles (including timeout and lifetime if present).</li>" +
      "<li><b>" + RolesProviderConfig.ROLES_LIST_KEY + "</b>: the roles as a list (including timeout and lifetime if present).</li>" +
      "<li><b>" + RolesProviderConfig.ROLE_NAMES_KEY + "</b>: a string with the concatenated role names (without timeout and lifetime).</li>" +
      "<li><b>" + RolesProviderConfig.ROLE_NAMES_LIST_KEY + "</b>: the role names as a list (without timeout and lifetime).</li>" +
      "</ul></p>")
public class RolesProviderConfig implements ValueMapProviderConfig, EventReadyValueMapProviderConfig {

   /**
    * Consumers look up values under these keys, and the plugin description shows them to
    * administrators. Renaming one changes the key in every provided map.
    */
   public static final String ROLES_KEY = "roles";
   /**
    * This key and ROLE_NAMES_LIST_KEY hold list values, so they can only be used by consumers that
    * accept a list of strings.
    */
   public static final String ROLES_LIST_KEY = "roles-list";
   public static final String ROLE_NAMES_KEY = "role-names";
   public static final String ROLE_NAMES_LIST_KEY = "role-names-list";

   @Singular
   @PluginListProperty(optional = true, description = "The roles provided by these providers are combined into one string by this plugin.")
   private List<RoleProviderConfig> roleProviders;

   /**
    * The declared default is a comma. A builder that never sets the separator leaves it null.
    */
   @Getter
   @StringProperty(defaultValue = ",", optional = true,
         description = "Separator between the roles.")
   private String separator;

   /**
    * Encoding happens per role before the roles are joined with the separator.
    */
   @Singular
   @PluginListProperty(optional = true, description = "Encodes the roles before concatenating them.")
   private List<StringEncoderConfig> encoders;

}
