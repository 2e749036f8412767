package com.taldezo.iam.techclientreg.api.domain.model.request;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;

/**
 * The credential used in the technical client registration request.
 */
public interface RequestCredential extends Mapifiable {
}
