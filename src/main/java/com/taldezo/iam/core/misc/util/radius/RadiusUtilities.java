/*
 * Authenticates an access request with failover across RADIUS servers, and formats request and
 * response attributes for logging. The client cached in the session is tried first. Then the
 * configured servers are walked in order, with a new client made for each through the factory,
 * until one yields a response. On success the client that answered goes back into the session. If
 * nothing answered and an error occurred, the session client is cleared and
 * RadiusServerUnavailableException is thrown.
 */
package com.taldezo.iam.core.misc.util.radius;

import com.taldezo.iam.common.api.domain.model.exception.RadiusServerUnavailableException;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusAccessRequest;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusException;
import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusResponse;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.LogTypes;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.Strings;

public final class RadiusUtilities {

  private RadiusUtilities() {}

  public static IamRadiusResponse radiusAuthenticate(List<RadiusConnectionSettings> servers,
      IamRadiusAccessRequest request, MedusaRadiusClientSession session, MedusaRadiusClientFactory radiusClientFactory,
      ELogger logger) {
    Objects.requireNonNull(servers, "servers null");
    Objects.requireNonNull(request, "request null");
    Objects.requireNonNull(session, "session null");
    Objects.requireNonNull(radiusClientFactory, "factory null");

    // first try current radius authentication server:
    IamRadiusResponse response = null;
    Exception lastException = null;
    URI lastServiceUri = null;

    IamRadiusClient client = session.getRadiusClient();
    if (client != null) {
      try {
        // The cached client is retried using its own settings' retry count, not one taken from the
        // list.
        response = client.sendReceive(request, client.connectionInfo().getMaxRetries());
      } catch (IamRadiusException e) {
        logger.fatal(LogTypes.RADIUS_SERVER_ACCESS,
            "Error authenticating with Radius server " + client.hostname() + ":" + client.authPort() + " : "
                + e.getCause().getMessage(),
            e.getCause());
        // The failure is remembered so it can be reported if no other server answers either.
        lastException = e;
        lastServiceUri = client.connectionInfo().getServiceUri();
      }
    }

    // The response check at the top stops the loop at the first server that answered.
    for (RadiusConnectionSettings current : servers) {
      if (response != null) {
        break;
      } else if (client != null && current.equals(client.connectionInfo())) {
        continue; // not a different server, so skip
      }
      try {
        // client is overwritten on every attempt, so after the loop it refers to the last server
        // tried.
        client = radiusClientFactory.makeMedusaRadiusClient(current);
        response = client.authenticate(request, current.getMaxRetries());
      } catch (IOException e) {
        logger.fatal(LogTypes.RADIUS_SERVER_ACCESS,
            "Error authenticating with Radius server " + current.getServiceUri() + " : " + e.getMessage(),
            e);
        lastException = e;
        lastServiceUri = current.getServiceUri();
      } catch (IamRadiusException e) {
        logger.fatal(LogTypes.RADIUS_SERVER_ACCESS,
            "Error authenticating with Radius server " + current.getServiceUri() + " : " + e.getCause().getMessage(),
            e.getCause());
        lastException = e;
        lastServiceUri = current.getServiceUri();
      }
    }

    // Example: the cached client for A fails and B then throws, so the exception carries B's URI
    // and error. If the list is empty and no client is cached, nothing is thrown and null is
    // returned.
    if (response == null && (lastException != null)) {
      session.setRadiusClient(null);

      throw new RadiusServerUnavailableException("Failed to connect to RADIUS server: " + lastException.getMessage(),
          lastServiceUri, lastException);
    }

    // This is also reached when a server returned null without throwing; that client is then
    // cached and null is returned.
    session.setRadiusClient(client);

    return response;
  }

  public static String createLogInfoForRequestAndResponseAttributes(String originalUser,
      String usernameSentToRadiusServer, IamRadiusAccessRequest request, IamRadiusResponse response) {
    StringBuilder res = new StringBuilder(300);

    // Comparison is case-sensitive and null-safe; the transformed name is mentioned only when it
    // differs.
    if (Strings.CS.equals(originalUser, usernameSentToRadiusServer)) {
      res.append("Sent RADIUS request to authenticate user \"").append(originalUser).append("\":\r\n");
    } else {
      res.append("Sent RADIUS request to authenticate user \"")
          .append(originalUser)
          .append("\" (using transformed username \"")
          .append(usernameSentToRadiusServer)
          .append("\" for RADIUS request):\r\n");
    }
    res.append("RADIUS request attributes:\r\n");
    // Each attribute becomes its own CRLF-terminated line, in the form "   - type => value".
    request.forEachAttributeAsStringAndType(
        (asString, type) -> res.append("   - ").append(type).append(" => ").append(asString).append("\r\n"));
    res.append("RADIUS response code: ")
        .append(response.code())
        .append(" (")
        .append(response.responseTypeAsString())
        .append(")\r\n");
    res.append("RADIUS response attributes:\r\n");
    response.forEachAttributeAsStringAndType(
        (asString, type) -> res.append("   - ").append(type).append(" => ").append(asString).append("\r\n"));

    return res.toString();
  }
}
