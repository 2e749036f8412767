package com.taldezo.iam.core.misc.util.radius;

import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;

import java.io.IOException;

/**
 * Creates a client for one configured server; called once for each server tried during
 * authentication.
 */
public interface MedusaRadiusClientFactory {

  /**
   * Create the Radius connection.
   *
   * @param settings the connection information
   * @return the radius client towards the server indicated in the connection info
   */
  IamRadiusClient makeMedusaRadiusClient(RadiusConnectionSettings settings) throws IOException;
}
