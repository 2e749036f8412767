/*
 * Configures an event subscriber that, according to its plugin description, terminates a user's
 * gateway sessions through one or more gateway REST APIs. It extends
 * LoginappUserEventSubscriberConfig and passes the subscribed user event to the superclass
 * constructor. It adds the list of connections to contact and a flag that keeps the current
 * session. The Lombok builder sits on the explicit constructor, so builder-made instances always
 * go through it, while the no-args constructor leaves the fields at their Java defaults.
 */
package com.taldezo.iam.login.application.configuration.event;

import com.taldezo.iam.common.application.configuration.event.GatewayRestApiConnectionConfig;
import com.taldezo.iam.common.application.configuration.event.LoginappUserSubscribedEventConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import jakarta.annotation.Nonnull;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@NoArgsConstructor
@Plugin(
    description = """
        <p>This event subscriber terminates a user's Airlock Gateway sessions. Upon an event trigger, the plugin contacts
        one or more Airlock Gateways via their REST APIs, terminating all sessions, optionally excluding the current user's active session.
        In clustered gateway deployments, it is sufficient to contact a single gateway node to invalidate the user’s sessions across the cluster.</p>
        <p>For consistency, consider subscribing to the same events used by the 'Gateway Session Terminator Subscriber (Adminapp)'.</p>
        <p>Prerequisites:</p>
        <ul><li>The Gateway Audit Token must be configured to contain only the <tt>username</tt></li>
        <li>IAM must be able to open HTTP(S) connections to the Airlock Gateways. This may require changes to your network topology.</li></ul>
        <p><em>Security Advisory:</em> Certain events (e.g., “Generic Step Result With Identified User”) can be triggered without an authenticated
        user session. Under Denial-of-Service conditions, such events may result in unintended session terminations and should therefore be selected with caution.</p>
        """,
    displayName = "Gateway Session Terminator Subscriber (Loginapp)")
public class LoginappGatewaySessionTerminatorEventSubscriberConfig extends LoginappUserEventSubscriberConfig {

  /**
   * optional = false with minElements = 1 means plugin configuration must supply at least one
   * connection.
   */
  @PluginListProperty(
      description = "The Airlock Gateway REST APIs that are invoked to terminate the user's sessions.",
      displayName = "Gateway REST APIs",
      optional = false,
      minElements = 1)
  private List<GatewayRestApiConnectionConfig> gatewayRestApiConnections;

  /**
   * The declared default of "true" belongs to the plugin property; in plain Java, the no-args
   * constructor and a builder call that never sets this flag both leave it false.
   */
  @BooleanProperty(
      description = """
          If enabled, the user's currently active session is not terminated. For example, if this event subscriber listens for password
          changes and this flag is enabled, a user's active session will not be terminated when they change their own password.
          """,
      optional = true,
      defaultValue = "true")
  private boolean keepCurrentUserSession;

  @Builder
  public LoginappGatewaySessionTerminatorEventSubscriberConfig(
      LoginappUserSubscribedEventConfig event,
      @Nonnull @Singular List<GatewayRestApiConnectionConfig> gatewayRestApiConnections,
      boolean keepCurrentUserSession) {
    // The inherited event must be set through super, which Java requires before the field
    // assignments.
    super(event);
    this.gatewayRestApiConnections = gatewayRestApiConnections;
    this.keepCurrentUserSession = keepCurrentUserSession;
  }

  /**
   * Returns the stored list as is; instances from the builder hold the builder's immutable list.
   */
  @Nonnull
  public List<GatewayRestApiConnectionConfig> getGatewayRestApiConnections() {
    return gatewayRestApiConnections;
  }

  public boolean isKeepCurrentUserSession() {
    return keepCurrentUserSession;
  }
}
