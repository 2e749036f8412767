/*
 * Configures one mapping from a gateway role name to the tags that are dropped when the gateway
 * removes that role. It is read as a plugin and has Lombok-generated getters, builder and
 * constructors.
 */
package com.taldezo.iam.flow.shared.application.configuration;

import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Plugin(description = "Mapping from roles removed by Airlock Gateway to tags to be removed in Airlock IAM.")
public final class RemovedRolesMapping {

  @StringProperty(description = "Name of the role removed by Airlock Gateway. This is the role "
      + "that triggers the removal of the tags configured below.", optional = false)
  private String roleName;

  @Singular
  @PluginListProperty(description = "List of tags that will be removed whenever the role configured "
      + "above has been removed by Airlock Gateway. "
      + "Tag timeouts are ignored, all tags with the same name as the tags configured here are removed.",
      optional = false, minElements = 1)
  private List<TagConfig> tags;
}
