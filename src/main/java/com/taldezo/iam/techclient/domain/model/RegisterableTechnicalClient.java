/*
 * Combines the technical client API type with Mapifiable into one type and adds no members of its
 * own.
 */
package com.taldezo.iam.techclient.domain.model;

import com.taldezo.iam.base.api.domain.model.mapification.Mapifiable;
import com.taldezo.iam.techclient.api.domain.model.TechnicalClient;

public interface RegisterableTechnicalClient extends TechnicalClient, Mapifiable {
}
