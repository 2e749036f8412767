package com.taldezo.iam.admin.infrastructure.prot;

import com.taldezo.iam.common.infrastructure.IamRestApplication;

import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * REST application for the protected admin partition, with multipart support.
 */
public final class ProtectedAdminRestApplication extends IamRestApplication {

  /**
   * Registers MultiPartFeature so that resources can read multipart/form-data request bodies. This
   * comes on top of the shared setup from the definition.
   */
  public ProtectedAdminRestApplication() {
    super(new AdminProtectedRestApplicationDefinition());
    register(MultiPartFeature.class);
  }
}
