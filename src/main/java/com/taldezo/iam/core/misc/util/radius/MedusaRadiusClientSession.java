/*
 * Holds the RADIUS client that authentication reuses; null means none is cached.
 */
package com.taldezo.iam.core.misc.util.radius;

import com.taldezo.iam.core.misc.util.radius.wrapper.lib.IamRadiusClient;

public interface MedusaRadiusClientSession {

  void setRadiusClient(IamRadiusClient client);

  IamRadiusClient getRadiusClient();
}
