/*
 * Holds the technical client under registration as a flow-scoped attribute and converts it to and
 * from mapified values for storage in the flow. The mapify and demapify methods must use the same
 * key, and a newer attribute always replaces an older one on merge.
 */
package com.taldezo.iam.techclientreg.domain.model.flow;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.domain.service.mapification.Mapifier;
import com.taldezo.iam.flow.api.domain.model.session.SingleFlowScopedFlowAttribute;
import com.taldezo.iam.techclient.domain.model.RegisterableTechnicalClient;

import lombok.NonNull;

/**
 * Flow-scoped attribute that contains the technical client being registered during dynamic client registration.
 */
public record RegisteringTechClientFlowAttribute(
  @NonNull RegisterableTechnicalClient client
) implements SingleFlowScopedFlowAttribute<RegisteringTechClientFlowAttribute> {

  /**
   * Shared key for writing and reading the client; changing it breaks demapify of values written
   * under the old key.
   */
  private static final String CLIENT_KEY = "client";

  @Override
  public RegisteringTechClientFlowAttribute mergeWith(RegisteringTechClientFlowAttribute newAttribute) {
    // Replaces rather than combines: the latest client wins.
    return newAttribute;
  }

  public MapifiedValues mapify() {
    return MapifiedValuesBuilder.mapifiedValues()
      .put(CLIENT_KEY, Mapifier.getInstance().mapify(client))
      .build();
  }

  @SuppressWarnings("SameNameButDifferent")
  public static RegisteringTechClientFlowAttribute demapify(MapifiedValues values) {
    // Reads back the client stored by mapify under the same key.
    return new RegisteringTechClientFlowAttribute(
      values.demapifyValue(CLIENT_KEY, Mapifier.getInstance()::demapify));
  }
}
