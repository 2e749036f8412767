/*
 * Connection settings for a single RADIUS server, configured as a plugin. They cover host, port,
 * timeout, retry count, shared secret and whether Message-Authenticator is enforced. After
 * configuration activation, host and secret are trimmed. The settings round-trip through mapify
 * and demapify under the string keys declared below. Lombok-generated equality over all fields
 * lets RadiusUtilities tell whether a cached client already targets a given server.
 */
package com.taldezo.iam.core.misc.util.radius;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(description = "Information needed to connect to a RADIUS server.")
@EqualsAndHashCode
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RadiusConnectionSettings implements Mapifiable {

  /**
   * These keys are shared by mapify and demapify; changing one means values mapified earlier no
   * longer read back into the same field.
   */
  private static final String HOST_KEY = "host";

  private static final String PORT_KEY = "port";

  private static final String CONNECTION_TIMEOUT_KEY = "connectionTimeout";

  private static final String MAX_RETRIES_KEY = "maxRetries";

  private static final String SHARED_SECRET_KEY = "sharedSecret";

  private static final String ENFORCE_MESSAGE_AUTHENTICATOR_KEY = "enforceMessageAuthenticator";

  /**
   * Required. After normalizeRadiusConnectionSettings runs it is never null, only possibly empty.
   */
  @StringProperty(
      description = "RADIUS server name or IP.",
      optional = false,
      exampleValues = {"radiushost", "192.168.12.13", "accessserver"})
  private String host;

  /**
   * Combined with host in getServiceUri, which is the address used in failover log messages and
   * exceptions.
   */
  @IntegerProperty(
      description = "The RADIUS server port."
          + " The default RADIUS port is 1812 (1645 for older RADIUS servers)."
          + " Do not use the RADIUS accounting port.",
      optional = false,
      minValue = 1,
      maxValue = 655365,
      exampleValues = {1812, 1645})
  private int port;

  @IntegerProperty(
      description = "The RADIUS timeout in seconds. This plug-in will wait up the specified amount"
          + " of seconds for an answer from the RADIUS server before it gives up.<br/><i>Hint:</i>"
          + " If failover is used, it is useful to set a low timeout (e.g. 1) for the first RADIUS"
          + " server and a higher timeout (e.g. 4) for the failover server. This results in fast"
          + " switching when the first server fails but keeps the system running if the network"
          + " or the servers are slow.",
      displayName = "Connection Timeout [s]",
      optional = true,
      defaultValue = 3,
      minValue = 1,
      exampleValues = {1, 5, 60})
  private int connectionTimeout;

  /**
   * Passed as the retry count when RadiusUtilities calls authenticate for this server. A cached
   * client reads it back through its connection info.
   */
  @IntegerProperty(
      description = "<p>Maximum number of retries to send an access request before giving up.</p>"
          + "<p>If multiple RADIUS servers are configured (for failover), it makes sense to set"
          + " this value to zero (no retries) for the first and to a value greater than zero for"
          + " the failover server(s). A typical value is 2.</p>",
      optional = true,
      defaultValue = 2,
      exampleValues = {0, 2, 5},
      minValue = 0)
  private int maxRetries;

  /**
   * Marked sensitive, but mapify still includes it whenever it is non-null.
   */
  @StringProperty(
      description = "The shared secret. It is used to encrypt the secret credentials"
          + " (e.g. passwords) passed to the RADIUS server."
          + " It must be the same in this plugin and the RADIUS server.",
      optional = false,
      isSensitive = true,
      exampleValues = {"secret", "ai38d7f3", "password"})
  private String sharedSecret;

  /**
   * The annotation default is true, yet demapify yields false when the key is missing from the
   * mapified values.
   */
  @BooleanProperty(
      description = "If enabled, all servers must include a valid Message-Authenticator attribute"
          + " in their responses, otherwise the messages will be discarded.\n"
          + "<p>Note: even when disabled, received responses containing a Message-Authenticator"
          + " will always be validated.\n"
          + "Also, requests from this radius client will always include the Message-Authenticator"
          + " attribute.</p>\n"
          + "<p><b>Warning:</b> when disabled, this client is vulnerable"
          + " to the BlastRADIUS attack.</p>",
      displayName = "Enforce Message-Authenticator",
      defaultValue = "true",
      optional = true)
  private boolean enforceMessageAuthenticator;

  /**
   * trimToEmpty strips surrounding whitespace and turns null into "", so " radiushost " becomes
   * "radiushost". Once this has run, the putIfPresent calls in mapify always write host and
   * secret.
   */
  @AfterConfigActivation
  void normalizeRadiusConnectionSettings() {
    host = StringUtils.trimToEmpty(host);
    sharedSecret = StringUtils.trimToEmpty(sharedSecret);
  }

  public int getMaxRetries() {
    return maxRetries;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  /**
   * Only host and port are set, with no scheme or path. For example, host radiushost and port 1812
   * give a URI with authority radiushost:1812.
   */
  public URI getServiceUri() {
    return UriBuilder.newInstance().host(host).port(port).build();
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public String getSharedSecret() {
    return sharedSecret;
  }

  public boolean isEnforceMessageAuthenticator() {
    return enforceMessageAuthenticator;
  }

  @Override
  public MapifiedValues mapify() {
    // The int and boolean fields are always written; host and secret are skipped only while they
    // are still null.
    return MapifiedValuesBuilder.mapifiedValues().putIfPresent(HOST_KEY, Optional.ofNullable(host))
        .put(PORT_KEY, port)
        .put(CONNECTION_TIMEOUT_KEY, connectionTimeout)
        .put(MAX_RETRIES_KEY, maxRetries)
        .putIfPresent(SHARED_SECRET_KEY, Optional.ofNullable(sharedSecret))
        .put(ENFORCE_MESSAGE_AUTHENTICATOR_KEY, enforceMessageAuthenticator)
        .build();
  }

  /**
   * The integer entries are unboxed into int builder fields, so they must be present and hold
   * Integer values. The boolean falls back to false when its key is absent.
   */
  public static RadiusConnectionSettings demapify(MapifiedValues values) {
    return PluginPropertyBuilderInitializer.pluginBuilder(RadiusConnectionSettingsBuilder.class)
        .host((String) values.getOptional(HOST_KEY).orElse(null))
        .port((Integer) values.get(PORT_KEY))
        .connectionTimeout((Integer) values.get(CONNECTION_TIMEOUT_KEY))
        .maxRetries((Integer) values.get(MAX_RETRIES_KEY))
        .sharedSecret((String) values.getOptional(SHARED_SECRET_KEY).orElse(null))
        .enforceMessageAuthenticator(
            values.containsKey(ENFORCE_MESSAGE_AUTHENTICATOR_KEY) && values.getBoolean(ENFORCE_MESSAGE_AUTHENTICATOR_KEY))
        .build();
  }
}
