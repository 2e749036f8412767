/*
 * Base for the configured remote resources inside an OAuth 2.0 resource request. It holds the
 * shared resource selector property and leaves building the runtime OAuth2RemoteResource to each
 * subclass through resource().
 */
package com.taldezo.iam.oauth2.application.configuration.client;

import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2RemoteResource;
import com.taldezo.iam.oauth2.domain.service.client.resource.OAuth2ResourceSelector;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public abstract class AbstractOAuth2RemoteResourceConfig {

  @PluginProperty(
      description =
          "OAuth 2.0 Resource Selector allowing to specify how this specific resource is contained within the JSON response expected from the resource request.",
      optional = false)
  @Getter
  private OAuth2ResourceSelector resourceSelector;

  /**
   * OAuth2ClientResourceRequest.logic() calls this once per contained resource. Subclasses read
   * the selector through its getter.
   */
  public abstract OAuth2RemoteResource resource();
}
