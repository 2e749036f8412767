/*
 * Configures an event subscriber that, as its plugin description says, terminates a user's Airlock
 * Gateway sessions through one or more gateway REST APIs after an administrator changes that user.
 * It adds the list of gateway connections to the event setting handled by the parent class. The
 * builder fills that list one entry at a time through @Singular.
 */
package com.taldezo.iam.admin.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.AdminappUserSubscribedEventConfig;
import com.taldezo.iam.common.application.configuration.event.GatewayRestApiConnectionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import jakarta.annotation.Nonnull;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@NoArgsConstructor
@Plugin(
    description = """
        <p>This event subscriber terminates all Airlock Gateway sessions of the user an administrator has changed. Upon an
        event trigger, the plugin contacts one or more Airlock Gateways via their REST APIs.
        In clustered gateway deployments, it is sufficient to contact a single gateway node to invalidate the user's sessions across the cluster.</p>
        <p>For consistency, consider subscribing to the same events used by the 'Gateway Session Terminator Subscriber (Loginapp)'.</p>
        <p>Prerequisites:</p>
        <ul><li>The Gateway Audit Token must be configured to contain only the <tt>username</tt></li>
        <li>IAM must be able to open HTTP(S) connections to the Airlock Gateways. This may require changes to your network topology.</li></ul>
        """,
    displayName = "Gateway Session Terminator Subscriber (Adminapp)")
public class AdminappGatewaySessionTerminatorEventSubscriberConfig extends AdminappUserEventSubscriberConfig {

  /**
   * Declared with at least one element. The no-args constructor leaves it null until the
   * configuration fills it, and the getter returns it as it is.
   */
  @PluginListProperty(
      description = "The Airlock Gateway REST APIs that are invoked to terminate the user's sessions.",
      displayName = "Gateway REST APIs",
      optional = false,
      minElements = 1)
  private List<GatewayRestApiConnectionConfig> gatewayRestApiConnections;

  @Builder
  public AdminappGatewaySessionTerminatorEventSubscriberConfig(
      AdminappUserSubscribedEventConfig event,
      @Nonnull @Singular List<GatewayRestApiConnectionConfig> gatewayRestApiConnections) {
    // Passes the event to the parent constructor, then keeps the list exactly as given.
    super(event);
    this.gatewayRestApiConnections = gatewayRestApiConnections;
  }

  @Nonnull
  public List<GatewayRestApiConnectionConfig> getGatewayRestApiConnections() {
    return gatewayRestApiConnections;
  }
}
