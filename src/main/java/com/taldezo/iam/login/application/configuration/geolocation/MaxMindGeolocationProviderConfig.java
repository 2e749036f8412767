/*
 * Holds the location of a local GeoLite2 database and owns the geolocation provider built from it.
 * The plugin framework activates the configuration, and each activation builds a new provider that
 * reads the configured file. Before another activation or before the plugin is deactivated, the
 * current provider is closed. Until the first activation has run, getProvider returns null.
 */
package com.taldezo.iam.login.application.configuration.geolocation;

import com.taldezo.iam.common.application.configuration.geolocation.GeolocationProviderConfig;
import com.taldezo.iam.common.domain.model.geolocation.GeolocationProvider;
import com.taldezo.iam.login.infrastructure.geolocation.MaxMindGeolocationProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforeConfigActivation;
import com.taldezo.iam.plugin.api.annotation.lifecycle.BeforePluginDeactivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.io.File;

/**
 * Configuration for {@link MaxMindGeolocationProvider}
 */
@Plugin(displayName = "MaxMind Geolocation Provider", description =
    "Geolocation provider based on a local <a href=\"http://dev.maxmind.com/geoip/geoip2/geolite2/\">MaxMind GeoLite2</a> City or Country database.")
@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class MaxMindGeolocationProviderConfig implements GeolocationProviderConfig {

  @FileProperty(
      description = "The Location of the GeoLite2 City or Country database (*.mmdb). " +
                    "GeoIP Legacy databases are not supported.<p/>Updates to this file are detected automatically.",
      assureExistence = true, assureReadable = true, isFile = true, optional = false,
      exampleValues = {
          "/opt/GeoLite2/GeoLite2-City.mmdb",
          "/opt/GeoLite2/GeoLite2-Country.mmdb",
          "instances/auth/GeoLite2-Country.mmdb"
      })
  private File dbFileLocation;

  /**
   * Created anew on each activation from dbFileLocation and exposed through getProvider; stays
   * null until activation has run.
   */
  private MaxMindGeolocationProvider provider;

  /**
   * Only stores the file; no provider is opened here, so an instance made through the builder has
   * no provider until activation.
   */
  @Builder
  public MaxMindGeolocationProviderConfig(File dbFileLocation) {
    this.dbFileLocation = dbFileLocation;
  }

  /**
   * Replaces the provider with one reading the configured file; cleanup is marked to run before
   * each activation, so the previous provider is closed before this overwrites the reference.
   */
  @AfterConfigActivation
  void preprocessConfiguration() {
    provider = new MaxMindGeolocationProvider(dbFileLocation);
  }

  /**
   * Closes the current provider before a new activation and before plugin deactivation; the null
   * check covers a call before any activation has created one.
   */
  @BeforePluginDeactivation
  @BeforeConfigActivation
  void cleanup() {
    if (provider != null) {
      provider.close();
    }
  }

  /**
   * Returns the provider created by the latest activation, or null if none has run yet.
   */
  @Override
  public GeolocationProvider getProvider() {
    return provider;
  }

}
